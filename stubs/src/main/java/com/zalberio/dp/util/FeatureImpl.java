// Stand-in for the mapping engine's FeatureImpl: a plain Feature that holds its values.
package com.zalberio.dp.util;

import com.zalberio.dp.Attribute;
import com.zalberio.dp.Feature;
import com.zalberio.dp.Geometry;
import com.zalberio.dp.jai.MiJaiRaster;

import java.util.List;

public class FeatureImpl implements Feature
{
    private Geometry m_geometry;
    private List m_attributes;
    private MiJaiRaster m_raster;

    /**
     * @param geometry the geometry, or null
     * @param attributes the Attribute values in column order, or null for none
     * @param rendition the rendition attribute, not used by the stand-in
     * @param labelRendition the label rendition attribute, not used by the stand-in
     * @param primaryKey the primary key, not used by the stand-in
     * @param raster the image of a raster feature, or null
     */
    public FeatureImpl(Geometry geometry, List attributes, Attribute rendition, Attribute labelRendition,
            Object primaryKey, MiJaiRaster raster)
    {
        m_geometry = geometry;
        m_attributes = attributes;
        m_raster = raster;
    }

    public Geometry getGeometry()
    {
        return m_geometry;
    }

    public int getAttributeCount()
    {
        return m_attributes == null ? 0 : m_attributes.size();
    }

    public Attribute getAttribute(int index)
    {
        return (Attribute) m_attributes.get(index);
    }

    public MiJaiRaster getRaster()
    {
        return m_raster;
    }
}
