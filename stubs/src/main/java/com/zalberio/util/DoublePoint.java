// Stand-in for the mapping engine's DoublePoint: a plain point of doubles, with only the
// members the WMS code uses.
package com.zalberio.util;

import java.io.Serializable;

public class DoublePoint implements Serializable
{
    public double x;
    public double y;

    public DoublePoint(double x, double y)
    {
        this.x = x;
        this.y = y;
    }
}
