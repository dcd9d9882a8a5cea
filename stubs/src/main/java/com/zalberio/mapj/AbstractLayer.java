// Stand-in for the mapping engine's AbstractLayer: the base of a map's layers.
package com.zalberio.mapj;

public abstract class AbstractLayer
{
    private String m_name;

    AbstractLayer(String name)
    {
        m_name = name;
    }

    public String getName()
    {
        return m_name;
    }
}
