// Stand-in for the mapping engine's RasterFeatureSet: a feature set of at most one raster feature.
package com.zalberio.dp.util;

import com.zalberio.dp.Feature;
import com.zalberio.dp.FeatureSet;
import com.zalberio.dp.QueryParams;
import com.zalberio.dp.TableInfo;

public class RasterFeatureSet implements FeatureSet
{
    private Feature m_feature;

    /**
     * @param tableInfo the table queried, not used by the stand-in
     * @param params the query parameters, not used by the stand-in
     * @param feature the one feature, or null for an empty set
     */
    public RasterFeatureSet(TableInfo tableInfo, QueryParams params, Feature feature)
    {
        m_feature = feature;
    }

    public Feature getNextFeature()
    {
        Feature feature = m_feature;
        m_feature = null;
        return feature;
    }

    public void dispose()
    {
        m_feature = null;
    }
}
