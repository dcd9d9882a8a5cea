// Stand-in for the mapping engine's FeatureSet: the features a query returns, read one by one.
package com.zalberio.dp;

public interface FeatureSet
{
    /**
     * Returns the next feature, or null after the last one.
     */
    Feature getNextFeature() throws Exception;

    void dispose() throws Exception;
}
