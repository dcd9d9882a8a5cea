// Stand-in for the mapping engine's TableDescHelper: the description of a table that a data
// provider is asked about, with the members the WMS parts call.
package com.zalberio.dp;

import com.zalberio.coordsys.CoordSys;

public interface TableDescHelper
{
    String getTableName();

    CoordSys getCoordSys();
}
