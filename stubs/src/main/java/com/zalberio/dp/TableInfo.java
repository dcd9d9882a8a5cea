// Stand-in for the mapping engine's TableInfo: what a data provider reports about a table, as the
// project's WMSRasterTableInfo implements it.
package com.zalberio.dp;

import com.zalberio.coordsys.CoordSys;
import com.zalberio.util.DoubleRect;

public interface TableInfo
{
    String getName();

    CoordSys getCoordSys();

    int getColumnCount() throws Exception;

    String getColumnName(int index) throws Exception;

    int getColumnIndex(String columnName) throws Exception;

    int getColumnType(int index) throws Exception;

    int[] getPrimaryKeyInfo() throws Exception;

    boolean hasRaster() throws Exception;

    DoubleRect getBounds() throws Exception;
}
