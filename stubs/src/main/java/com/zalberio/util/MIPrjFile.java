// Stand-in for the mapping engine's MIPrjFile: the catalogue of the coordinate systems the
// engine knows, each with its description. The engine reads them from its projection file; the
// stand-in knows only these.
package com.zalberio.util;

import com.zalberio.coordsys.CoordSys;
import com.zalberio.coordsys.GeographicCoordinateSystem;
import com.zalberio.coordsys.Projection;
import com.zalberio.coordsys.SpatialReferenceSystem;
import com.zalberio.unit.LinearUnit;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class MIPrjFile
{
    private static final String MERCATOR = "CoordSys Earth Projection 10, 104, \"m\", 0";

    private List m_names = new ArrayList();
    private List m_coordSystems = new ArrayList();

    MIPrjFile()
    {
        GeographicCoordinateSystem wgs84 = CoordSys.longLatWGS84.getGeographicCoordinateSystem();
        Projection mercator = new Projection(wgs84.getSemiMajorAxis());
        add("Longitude / Latitude (WGS 84)", CoordSys.longLatWGS84);
        add("Popular Visualisation Pseudo-Mercator (WGS 84)", new CoordSys(new SpatialReferenceSystem("EPSG:3857",
                "EPSG", "3857", MERCATOR, wgs84, mercator, LinearUnit.meter), null));
        // The name web maps used before EPSG:3857 was assigned: the same system under another name.
        add("Google Mercator (WGS 84)", new CoordSys(new SpatialReferenceSystem("EPSG:900913", "EPSG", "3857",
                MERCATOR, wgs84, mercator, LinearUnit.meter), null));
    }

    private void add(String name, CoordSys coordSys)
    {
        m_names.add(name);
        m_coordSystems.add(coordSys);
    }

    /**
     * Returns the catalogue's systems in order. Each has its SRS name (getSrsName) and its EPSG
     * code (getCodeSpace "EPSG", getCode); distinct systems may share an EPSG code.
     */
    public List getCoordSysList()
    {
        return Collections.unmodifiableList(m_coordSystems);
    }

    /**
     * Returns the catalogue entry equal to coordSys, or null.
     */
    public CoordSys getPrjCoordSys(CoordSys coordSys)
    {
        int i = m_coordSystems.indexOf(coordSys);
        return i < 0 ? null : (CoordSys) m_coordSystems.get(i);
    }

    /**
     * Returns the description of coordSys: its catalogue name, else its MapBasic clause.
     */
    public String getCoordSysName(CoordSys coordSys)
    {
        int i = m_coordSystems.indexOf(coordSys);
        return i < 0 ? coordSys.toMapBasicString() : (String) m_names.get(i);
    }
}
