// Stand-in for the mapping engine's QueryParams: what a query asks the data provider to return.
package com.zalberio.dp;

public class QueryParams
{
    private boolean m_geometry;
    private boolean m_raster;

    /**
     * The stand-in always searches by rectangle, and takes the last three flags (rendition, label
     * rendition, primary key) without using them.
     */
    public QueryParams(SearchType searchType, boolean geometry, boolean raster, boolean rendition,
            boolean labelRendition, boolean primaryKey)
    {
        m_geometry = geometry;
        m_raster = raster;
    }

    /**
     * True when the features are to carry their geometry.
     */
    public boolean getGeometry()
    {
        return m_geometry;
    }

    /**
     * True when raster features are to carry their image.
     */
    public boolean getRaster()
    {
        return m_raster;
    }
}
