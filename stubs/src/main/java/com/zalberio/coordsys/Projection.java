// Stand-in for the mapping engine's Projection: the one projection the stand-in knows, Mercator
// on a sphere centred on the Greenwich meridian (the projection of EPSG:3857).
package com.zalberio.coordsys;

import com.zalberio.util.DoublePoint;

import java.io.Serializable;

public class Projection implements Serializable
{
    /**
     * The latitude at which the projected square world ends, about 85.0511 degrees.
     */
    private static final double MAX_LATITUDE = Math.toDegrees(Math.atan(Math.sinh(Math.PI)));

    private double m_radius;

    /**
     * @param radius the sphere's radius in metres
     */
    public Projection(double radius)
    {
        m_radius = radius;
    }

    /**
     * Projects a longitude/latitude in degrees to metres, in place. Latitudes beyond the
     * projection's limit are taken at the limit.
     */
    public void forward(DoublePoint p)
    {
        double lat = Math.max(-MAX_LATITUDE, Math.min(MAX_LATITUDE, p.y));
        p.x = m_radius * Math.toRadians(p.x);
        p.y = m_radius * Math.log(Math.tan(Math.PI / 4 + Math.toRadians(lat) / 2));
    }

    /**
     * Turns projected metres back into longitude/latitude degrees, in place.
     */
    public void inverse(DoublePoint p)
    {
        p.x = Math.toDegrees(p.x / m_radius);
        p.y = Math.toDegrees(2 * Math.atan(Math.exp(p.y / m_radius)) - Math.PI / 2);
    }
}
