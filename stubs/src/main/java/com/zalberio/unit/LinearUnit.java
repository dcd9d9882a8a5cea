// Stand-in for the mapping engine's LinearUnit: a unit of length.
package com.zalberio.unit;

public class LinearUnit extends Unit
{
    public static final LinearUnit meter = new LinearUnit("m", 1.0);

    private LinearUnit(String name, double meters)
    {
        super(name, meters);
    }
}
