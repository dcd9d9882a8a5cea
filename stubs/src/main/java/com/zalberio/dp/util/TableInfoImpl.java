// Stand-in for the mapping engine's TableInfoImpl: a plain TableInfo that holds its values.
package com.zalberio.dp.util;

import com.zalberio.coordsys.CoordSys;
import com.zalberio.dp.TableInfo;
import com.zalberio.util.DoubleRect;

public class TableInfoImpl implements TableInfo
{
    private String m_name;
    private CoordSys m_coordSys;
    private String[] m_columnNames;
    private int[] m_columnTypes;
    private int[] m_primaryKeyInfo;
    private boolean m_hasRaster;
    private DoubleRect m_bounds;
    private TableInfo m_boundsSource;

    /**
     * @param columnTypes the type of each column, as java.sql.Types values
     * @param bounds the table's bounds in coordSys, or null
     */
    public TableInfoImpl(String name, CoordSys coordSys, String[] columnNames, int[] columnTypes,
            boolean hasRaster, DoubleRect bounds)
    {
        m_name = name;
        m_coordSys = coordSys;
        m_columnNames = columnNames;
        m_columnTypes = columnTypes;
        m_hasRaster = hasRaster;
        m_bounds = bounds;
    }

    /**
     * Copies tableInfo. Its bounds are read only when asked for, since a remote table fetches
     * them from its server.
     */
    public TableInfoImpl(TableInfo tableInfo) throws Exception
    {
        m_name = tableInfo.getName();
        m_coordSys = tableInfo.getCoordSys();
        int count = tableInfo.getColumnCount();
        m_columnNames = new String[count];
        m_columnTypes = new int[count];
        for (int i = 0; i < count; i++)
        {
            m_columnNames[i] = tableInfo.getColumnName(i);
            m_columnTypes[i] = tableInfo.getColumnType(i);
        }
        m_primaryKeyInfo = tableInfo.getPrimaryKeyInfo();
        m_hasRaster = tableInfo.hasRaster();
        m_boundsSource = tableInfo;
    }

    public void setName(String name)
    {
        m_name = name;
    }

    public String getName()
    {
        return m_name;
    }

    public CoordSys getCoordSys()
    {
        return m_coordSys;
    }

    public int getColumnCount()
    {
        return m_columnNames.length;
    }

    public String getColumnName(int index)
    {
        return m_columnNames[index];
    }

    /**
     * Returns the index of the column named columnName in any case, or -1.
     */
    public int getColumnIndex(String columnName)
    {
        for (int i = 0; i < m_columnNames.length; i++)
        {
            if (m_columnNames[i].equalsIgnoreCase(columnName))
            {
                return i;
            }
        }
        return -1;
    }

    public int getColumnType(int index)
    {
        return m_columnTypes[index];
    }

    public int[] getPrimaryKeyInfo()
    {
        return m_primaryKeyInfo;
    }

    public boolean hasRaster()
    {
        return m_hasRaster;
    }

    public DoubleRect getBounds() throws Exception
    {
        if (m_bounds == null && m_boundsSource != null)
        {
            m_bounds = m_boundsSource.getBounds();
        }
        return m_bounds;
    }
}
