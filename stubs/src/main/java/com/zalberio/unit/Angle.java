// Stand-in for the mapping engine's Angle: an angle with its unit.
package com.zalberio.unit;

public class Angle
{
    private double m_value;
    private AngularUnit m_unit;

    public Angle(double value, AngularUnit unit)
    {
        m_value = value;
        m_unit = unit;
    }

    public double getScalarValue(AngularUnit unit)
    {
        return m_unit.convert(m_value, unit);
    }
}
