// Stand-in for the mapping engine's DoubleRect: a plain rectangle of doubles, with only the
// members the WMS code uses.
package com.zalberio.util;

import java.io.Serializable;

public class DoubleRect implements Serializable
{
    public double xmin;
    public double ymin;
    public double xmax;
    public double ymax;

    public DoubleRect()
    {
    }

    public DoubleRect(double xmin, double ymin, double xmax, double ymax)
    {
        this.xmin = xmin;
        this.ymin = ymin;
        this.xmax = xmax;
        this.ymax = ymax;
    }

    public DoubleRect(DoubleRect r)
    {
        this(r.xmin, r.ymin, r.xmax, r.ymax);
    }

    public double width()
    {
        return xmax - xmin;
    }

    public double height()
    {
        return ymax - ymin;
    }

    public DoublePoint center()
    {
        return new DoublePoint((xmin + xmax) / 2, (ymin + ymax) / 2);
    }

    /**
     * Grows this rectangle in place to cover r as well.
     */
    public void union(DoubleRect r)
    {
        xmin = Math.min(xmin, r.xmin);
        ymin = Math.min(ymin, r.ymin);
        xmax = Math.max(xmax, r.xmax);
        ymax = Math.max(ymax, r.ymax);
    }
}
