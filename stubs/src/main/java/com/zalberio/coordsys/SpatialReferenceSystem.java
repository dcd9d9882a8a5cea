// Stand-in for the mapping engine's SpatialReferenceSystem: the named system that a CoordSys's
// coordinates refer to, before its affine transform.
package com.zalberio.coordsys;

import com.zalberio.unit.LinearUnit;

import java.io.Serializable;

public class SpatialReferenceSystem implements Serializable
{
    private String m_srsName;
    private String m_codeSpace;
    private String m_code;
    private String m_mapBasic;
    private GeographicCoordinateSystem m_geographic;
    private Projection m_projection;
    private LinearUnit m_linearUnit;

    /**
     * @param srsName the SRS name, e.g. "EPSG:3857", or null
     * @param codeSpace the authority of code, e.g. "EPSG", or null
     * @param code the code in that authority, or null
     * @param mapBasic the system's MapBasic CoordSys clause, without an Affine part
     * @param geographic the geographic system the coordinates are on, null for a non-earth system
     * @param projection the projection from geographic, null for one that is not projected
     * @param linearUnit the unit of the coordinates
     */
    public SpatialReferenceSystem(String srsName, String codeSpace, String code, String mapBasic,
            GeographicCoordinateSystem geographic, Projection projection, LinearUnit linearUnit)
    {
        m_srsName = srsName;
        m_codeSpace = codeSpace;
        m_code = code;
        m_mapBasic = mapBasic;
        m_geographic = geographic;
        m_projection = projection;
        m_linearUnit = linearUnit;
    }

    public String getSrsName()
    {
        return m_srsName;
    }

    public String getCodeSpace()
    {
        return m_codeSpace;
    }

    public String getCode()
    {
        return m_code;
    }

    public String toMapBasicString()
    {
        return m_mapBasic;
    }

    public GeographicCoordinateSystem getGeographicCoordinateSystem()
    {
        return m_geographic;
    }

    public Projection getProjection()
    {
        return m_projection;
    }

    public LinearUnit getLinearUnit()
    {
        return m_linearUnit;
    }
}
