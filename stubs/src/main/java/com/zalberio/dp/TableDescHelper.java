// Stand-in for the mapping engine's TableDescHelper: the description of a table that a data
// provider is asked about, as the project's WMSRasterTableDescHelper implements it.
package com.zalberio.dp;

import com.zalberio.coordsys.CoordSys;

public interface TableDescHelper
{
    String getTableName();

    CoordSys getCoordSys();

    String getLabelRenditionColumn();

    RenditionType getLabelRenditionColumnType();

    String[] getPrimaryKeyColumns();

    String getRenditionColumn();

    RenditionType getRenditionType();

    String getSpatialColumn();
}
