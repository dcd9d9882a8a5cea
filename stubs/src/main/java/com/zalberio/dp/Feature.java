// Stand-in for the mapping engine's Feature: one row of a table, with its attribute values, its
// geometry and, for a raster table, its image.
package com.zalberio.dp;

import com.zalberio.dp.jai.MiJaiRaster;

public interface Feature
{
    /**
     * Returns the geometry, or null when there is none or it was not asked for.
     */
    Geometry getGeometry();

    int getAttributeCount();

    /**
     * Returns the value of the column at index in the query's column list.
     */
    Attribute getAttribute(int index);

    /**
     * Returns the image of a raster feature, or null.
     */
    MiJaiRaster getRaster();
}
