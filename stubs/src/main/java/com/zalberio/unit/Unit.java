// Stand-in for the mapping engine's Unit: a unit of measure, converted through its size in the
// base unit of its kind (metre or radian).
package com.zalberio.unit;

import java.io.Serializable;

public class Unit implements Serializable
{
    private String m_name;
    private double m_size;

    protected Unit(String name, double size)
    {
        m_name = name;
        m_size = size;
    }

    public String getName()
    {
        return m_name;
    }

    /**
     * Converts value from this unit to unit, which must be of the same kind.
     */
    public double convert(double value, Unit unit)
    {
        if (unit.getClass() != getClass())
        {
            throw new IllegalArgumentException("Cannot convert " + m_name + " to " + unit.m_name);
        }
        return value * m_size / unit.m_size;
    }
}
