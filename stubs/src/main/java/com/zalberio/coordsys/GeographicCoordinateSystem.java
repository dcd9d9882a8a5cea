// Stand-in for the mapping engine's GeographicCoordinateSystem: longitude/latitude in degrees on
// an earth model, here a sphere of the datum's semi-major axis.
package com.zalberio.coordsys;

import com.zalberio.unit.AngularUnit;

public class GeographicCoordinateSystem extends SpatialReferenceSystem
{
    private double m_semiMajorAxis;

    /**
     * @param semiMajorAxis the earth radius in metres used for spherical distances
     */
    public GeographicCoordinateSystem(String srsName, String codeSpace, String code, String mapBasic,
            double semiMajorAxis)
    {
        super(srsName, codeSpace, code, mapBasic, null, null, null);
        m_semiMajorAxis = semiMajorAxis;
    }

    public GeographicCoordinateSystem getGeographicCoordinateSystem()
    {
        return this;
    }

    public AngularUnit getAngularUnit()
    {
        return AngularUnit.degree;
    }

    public double getSemiMajorAxis()
    {
        return m_semiMajorAxis;
    }
}
