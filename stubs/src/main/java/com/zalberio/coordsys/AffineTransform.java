// Stand-in for the mapping engine's AffineTransform: x' = a*x + b*y + c, y' = d*x + e*y + f, from
// a coordinate system's reference coordinates to its own.
package com.zalberio.coordsys;

import com.zalberio.util.DoublePoint;

import java.io.Serializable;

public class AffineTransform implements Serializable
{
    private double m_a, m_b, m_c, m_d, m_e, m_f;

    public AffineTransform(double a, double b, double c, double d, double e, double f)
    {
        m_a = a;
        m_b = b;
        m_c = c;
        m_d = d;
        m_e = e;
        m_f = f;
    }

    public void transform(DoublePoint p)
    {
        double x = p.x;
        p.x = m_a * x + m_b * p.y + m_c;
        p.y = m_d * x + m_e * p.y + m_f;
    }

    public void inverseTransform(DoublePoint p)
    {
        double det = m_a * m_e - m_b * m_d;
        double x = p.x - m_c;
        double y = p.y - m_f;
        p.x = (m_e * x - m_b * y) / det;
        p.y = (m_a * y - m_d * x) / det;
    }

    /**
     * Returns the transform that applies this one, then next.
     */
    public AffineTransform followedBy(AffineTransform next)
    {
        return new AffineTransform(next.m_a * m_a + next.m_b * m_d, next.m_a * m_b + next.m_b * m_e,
                next.m_a * m_c + next.m_b * m_f + next.m_c, next.m_d * m_a + next.m_e * m_d,
                next.m_d * m_b + next.m_e * m_e, next.m_d * m_c + next.m_e * m_f + next.m_f);
    }

    /**
     * Returns "a, b, c, d, e, f", whole numbers without a fraction, as MapBasic writes them.
     */
    public String toString()
    {
        double[] values = {m_a, m_b, m_c, m_d, m_e, m_f};
        StringBuffer sb = new StringBuffer();
        for (int i = 0; i < values.length; i++)
        {
            // Adding 0.0 turns -0.0 into 0.0, so equal transforms give equal text.
            double v = values[i] + 0.0;
            sb.append(i == 0 ? "" : ", ").append(v == Math.rint(v) && Math.abs(v) < 1e15 ? String.valueOf((long) v) : String.valueOf(v));
        }
        return sb.toString();
    }
}
