// Stand-in for the mapping engine's AngularUnit: a unit of angle.
package com.zalberio.unit;

public class AngularUnit extends Unit
{
    public static final AngularUnit radian = new AngularUnit("radian", 1.0);
    public static final AngularUnit degree = new AngularUnit("degree", Math.PI / 180);

    private AngularUnit(String name, double radians)
    {
        super(name, radians);
    }
}
