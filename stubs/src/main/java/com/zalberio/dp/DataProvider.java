// Stand-in for the mapping engine's DataProvider: the interface a table source implements, with
// the methods the WMS parts call.
package com.zalberio.dp;

import com.zalberio.coordsys.CoordSys;
import com.zalberio.util.DoublePoint;
import com.zalberio.util.DoubleRect;

public interface DataProvider
{
    void dispose() throws Exception;

    TableInfo getTableInfo(TableDescHelper tdHelper) throws Exception;

    FeatureSet queryAtPoint(TableDescHelper tdHelper, String[] columns, CoordSys filterCoordSys,
            DoublePoint point, CoordSys pointCoordSys, QueryParams params) throws Exception;

    FeatureSet queryInRect(TableDescHelper tdHelper, String[] columns, CoordSys filterCoordSys,
            DoubleRect rect, QueryParams params) throws Exception;
}
