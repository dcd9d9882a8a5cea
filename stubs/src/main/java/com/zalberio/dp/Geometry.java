// Stand-in for the mapping engine's Geometry: here only a rectangle, in the coordinates of the
// query that returned it.
package com.zalberio.dp;

import com.zalberio.util.DoubleRect;

public class Geometry
{
    private DoubleRect m_bounds;

    public Geometry(DoubleRect bounds)
    {
        m_bounds = bounds;
    }

    public DoubleRect getBounds()
    {
        return m_bounds;
    }
}
