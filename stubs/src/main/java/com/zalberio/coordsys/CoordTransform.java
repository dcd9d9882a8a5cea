// Stand-in for the mapping engine's CoordTransform: converts coordinates from one coordinate
// system to another, through longitude/latitude for earth systems.
package com.zalberio.coordsys;

import com.zalberio.util.DoublePoint;
import com.zalberio.util.DoubleRect;

public class CoordTransform
{
    private CoordSys m_from;
    private CoordSys m_to;

    /**
     * @throws IllegalArgumentException when one system is on the earth and the other is not
     */
    public CoordTransform(CoordSys from, CoordSys to)
    {
        if (from.isNonEarth() != to.isNonEarth())
        {
            throw new IllegalArgumentException("Cannot transform between an earth and a non-earth system");
        }
        m_from = from;
        m_to = to;
    }

    /**
     * Transforms p in place.
     */
    public void forward(DoublePoint p)
    {
        if (m_from.getAffineTransform() != null)
        {
            m_from.getAffineTransform().inverseTransform(p);
        }
        // All earth systems here share one datum, so only projections differ.
        if (m_from.getReferenceSystem() != m_to.getReferenceSystem())
        {
            if (m_from.isProjected())
            {
                m_from.getProjection().inverse(p);
            }
            if (m_to.isProjected())
            {
                m_to.getProjection().forward(p);
            }
        }
        if (m_to.getAffineTransform() != null)
        {
            m_to.getAffineTransform().transform(p);
        }
    }

    /**
     * Transforms rect in place.
     */
    public void forward(DoubleRect rect)
    {
        forward(rect, rect);
    }

    /**
     * Writes into dest the smallest rectangle holding the transformed corners of src. Both may be
     * the same object.
     */
    public void forward(DoubleRect src, DoubleRect dest)
    {
        DoublePoint[] corners = {new DoublePoint(src.xmin, src.ymin), new DoublePoint(src.xmax, src.ymin),
                new DoublePoint(src.xmin, src.ymax), new DoublePoint(src.xmax, src.ymax)};
        dest.xmin = dest.ymin = Double.POSITIVE_INFINITY;
        dest.xmax = dest.ymax = Double.NEGATIVE_INFINITY;
        for (int i = 0; i < corners.length; i++)
        {
            forward(corners[i]);
            dest.xmin = Math.min(dest.xmin, corners[i].x);
            dest.ymin = Math.min(dest.ymin, corners[i].y);
            dest.xmax = Math.max(dest.xmax, corners[i].x);
            dest.ymax = Math.max(dest.ymax, corners[i].y);
        }
    }
}
