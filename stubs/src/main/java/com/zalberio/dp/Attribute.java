// Stand-in for the mapping engine's Attribute: one column value of a feature.
package com.zalberio.dp;

public class Attribute
{
    private Object m_value;

    public Attribute(Object value)
    {
        m_value = value;
    }

    /**
     * Returns the value, which may be null.
     */
    public Object getValue()
    {
        return m_value;
    }
}
