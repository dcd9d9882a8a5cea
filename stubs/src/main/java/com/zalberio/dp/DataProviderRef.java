// Stand-in for the mapping engine's DataProviderRef: a data provider together with the helper it
// was made from.
package com.zalberio.dp;

public class DataProviderRef
{
    private DataProvider m_dataProvider;
    private DataProviderHelper m_dataProviderHelper;

    public DataProviderRef(DataProvider dataProvider, DataProviderHelper dataProviderHelper)
    {
        m_dataProvider = dataProvider;
        m_dataProviderHelper = dataProviderHelper;
    }

    public DataProvider getDataProvider()
    {
        return m_dataProvider;
    }

    public DataProviderHelper getDataProviderHelper()
    {
        return m_dataProviderHelper;
    }
}
