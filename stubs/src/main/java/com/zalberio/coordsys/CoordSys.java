// Stand-in for the mapping engine's CoordSys: a coordinate system, made of a spatial reference
// system (long/lat, projected or non-earth) and an optional affine transform from its coordinates
// to this system's. A screen system is the affine case that maps a map's bounds onto pixels.
package com.zalberio.coordsys;

import com.zalberio.unit.AngularUnit;
import com.zalberio.unit.LinearUnit;
import com.zalberio.unit.Unit;
import com.zalberio.util.DoublePoint;
import com.zalberio.util.DoubleRect;
import com.zalberio.util.MIPrjFileFactory;
import com.zalberio.util.ParamListFactory;

import java.io.Serializable;
import java.util.Iterator;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class CoordSys implements Serializable
{
    public static final CoordSys longLatWGS84 = new CoordSys(new GeographicCoordinateSystem("EPSG:4326",
            "EPSG", "4326", "CoordSys Earth Projection 1, 104", 6378137.0), null);

    /**
     * "CoordSys NonEarth Units "u"" or "CoordSys Earth ...", then optionally
     * "Affine Units "u", a, b, c, d, e, f".
     */
    private static final Pattern MAP_BASIC = Pattern.compile("\\s*CoordSys\\s+(NonEarth\\s+Units\\s+\"([^\"]*)\""
            + "|Earth\\s.*?)(\\s+Affine\\s+Units\\s+\"[^\"]*\"\\s*,(.*))?\\s*", Pattern.CASE_INSENSITIVE);

    private SpatialReferenceSystem m_referenceSystem;
    private AffineTransform m_affineTransform;
    private int m_quadrant = 1;

    /**
     * @param affineTransform the transform from the reference system's coordinates to this
     *            system's, or null for none
     */
    public CoordSys(SpatialReferenceSystem referenceSystem, AffineTransform affineTransform)
    {
        m_referenceSystem = referenceSystem;
        m_affineTransform = affineTransform;
    }

    /**
     * Builds base with affineTransform applied after base's own coordinates, e.g. a rotated display.
     */
    public CoordSys(CoordSys base, AffineTransform affineTransform)
    {
        this(base.getReferenceSystem(), base.getAffineTransform() == null ? affineTransform
                : base.getAffineTransform().followedBy(affineTransform));
        m_quadrant = base.getQuadrant();
    }

    /**
     * Builds the screen system whose pixels in deviceRect show bounds, given in base's coordinates.
     * Pixels of the same size in the map are kept where a keepAspect flag allows: keepAspectX lets
     * the bounds widen about their centre in x, keepAspectY in y, otherwise the image stretches.
     *
     * @param quadrant 1 as the map runs; 2 and 3 run x leftwards, mirrored about the device's
     *            centre; 3 and 4 run y downwards, mirrored about axisY
     * @param axisY the device y about which y is mirrored
     * @param mode not used by the stand-in
     */
    public CoordSys(CoordSys base, DoubleRect bounds, DoubleRect deviceRect, int quadrant,
            boolean keepAspectX, boolean keepAspectY, double axisY, int mode)
    {
        this(base, createScreenTransform(bounds, deviceRect, quadrant, keepAspectX, keepAspectY, axisY));
        m_quadrant = quadrant;
    }

    private static AffineTransform createScreenTransform(DoubleRect bounds, DoubleRect deviceRect,
            int quadrant, boolean keepAspectX, boolean keepAspectY, double axisY)
    {
        // Map units per pixel.
        double sx = bounds.width() / deviceRect.width();
        double sy = bounds.height() / deviceRect.height();
        double s = Math.max(sx, sy);
        if (keepAspectX)
        {
            sx = s;
        }
        if (keepAspectY)
        {
            sy = s;
        }
        DoublePoint mapCenter = bounds.center();
        DoublePoint deviceCenter = deviceRect.center();
        double a = (quadrant == 2 || quadrant == 3) ? -1 / sx : 1 / sx;
        double e = 1 / sy;
        double f = deviceCenter.y - mapCenter.y * e;
        if (quadrant == 3 || quadrant == 4)
        {
            e = -e;
            f = 2 * axisY - f;
        }
        return new AffineTransform(a, 0, deviceCenter.x - mapCenter.x * a, 0, e, f);
    }

    /**
     * Reads a MapBasic CoordSys clause: a non-earth system in metres, or one of the catalogue's
     * earth systems, each with an optional affine transform.
     */
    public static CoordSys createFromMapBasic(String mapBasic)
    {
        Matcher m = MAP_BASIC.matcher(mapBasic);
        if (!m.matches())
        {
            throw new IllegalArgumentException("Not a CoordSys clause: " + mapBasic);
        }
        SpatialReferenceSystem referenceSystem = null;
        if (m.group(2) != null)
        {
            if (!LinearUnit.meter.getName().equals(m.group(2)))
            {
                throw new IllegalArgumentException("Unknown unit: " + m.group(2));
            }
            referenceSystem = new SpatialReferenceSystem(null, null, null,
                    "CoordSys NonEarth Units \"" + m.group(2) + "\"", null, null, LinearUnit.meter);
        }
        else
        {
            String earth = ("CoordSys " + m.group(1)).replaceAll("\\s", "");
            Iterator it = MIPrjFileFactory.createMIPrjFile(true).getCoordSysList().iterator();
            while (referenceSystem == null && it.hasNext())
            {
                SpatialReferenceSystem known = ((CoordSys) it.next()).getReferenceSystem();
                if (known.toMapBasicString().replaceAll("\\s", "").equalsIgnoreCase(earth))
                {
                    referenceSystem = known;
                }
            }
            if (referenceSystem == null)
            {
                throw new IllegalArgumentException("Unknown earth system: " + mapBasic);
            }
        }
        AffineTransform affineTransform = null;
        if (m.group(4) != null)
        {
            String[] v = m.group(4).split(",");
            if (v.length != 6)
            {
                throw new IllegalArgumentException("An affine transform has six values: " + mapBasic);
            }
            affineTransform = new AffineTransform(Double.parseDouble(v[0].trim()), Double.parseDouble(v[1].trim()),
                    Double.parseDouble(v[2].trim()), Double.parseDouble(v[3].trim()),
                    Double.parseDouble(v[4].trim()), Double.parseDouble(v[5].trim()));
        }
        return new CoordSys(referenceSystem, affineTransform);
    }

    /**
     * Moves lonLat2 along the line from lonLat1 until the two are distance apart: exactly for
     * cartesian distances, to first order for spherical ones. The flag unk is not used by the
     * stand-in.
     */
    public void adjustPointsUsingDistance(DoublePoint lonLat1, DoublePoint lonLat2, double distance,
            LinearUnit unit, boolean unk, boolean spherical)
    {
        double d = spherical ? sphericalDistance(lonLat1, lonLat2, unit) : cartesianDistance(lonLat1, lonLat2, unit);
        if (d > 0)
        {
            lonLat2.x = lonLat1.x + (lonLat2.x - lonLat1.x) * distance / d;
            lonLat2.y = lonLat1.y + (lonLat2.y - lonLat1.y) * distance / d;
        }
    }

    public double cartesianDistance(double x1, double y1, double x2, double y2, AngularUnit unit)
    {
        return cartesian(x1, y1, x2, y2, unit);
    }

    public double cartesianDistance(double x1, double y1, double x2, double y2, LinearUnit unit)
    {
        return cartesian(x1, y1, x2, y2, unit);
    }

    public double cartesianDistance(DoublePoint point1, DoublePoint point2, AngularUnit unit)
    {
        return cartesian(point1.x, point1.y, point2.x, point2.y, unit);
    }

    public double cartesianDistance(DoublePoint point1, DoublePoint point2, LinearUnit unit)
    {
        return cartesian(point1.x, point1.y, point2.x, point2.y, unit);
    }

    /**
     * The straight distance in the reference system's plane, in unit, which must be of the kind
     * of the system's unit.
     */
    private double cartesian(double x1, double y1, double x2, double y2, Unit unit)
    {
        DoublePoint p1 = toReference(x1, y1);
        DoublePoint p2 = toReference(x2, y2);
        Unit own = isLongLat() ? (Unit) getAngularUnit() : getLinearUnit();
        return own.convert(Math.sqrt((p2.x - p1.x) * (p2.x - p1.x) + (p2.y - p1.y) * (p2.y - p1.y)), unit);
    }

    public double sphericalDistance(double x1, double y1, double x2, double y2, AngularUnit unit)
    {
        return spherical(x1, y1, x2, y2, unit);
    }

    public double sphericalDistance(double x1, double y1, double x2, double y2, LinearUnit unit)
    {
        return spherical(x1, y1, x2, y2, unit);
    }

    public double sphericalDistance(DoublePoint point1, DoublePoint point2, AngularUnit unit)
    {
        return spherical(point1.x, point1.y, point2.x, point2.y, unit);
    }

    public double sphericalDistance(DoublePoint point1, DoublePoint point2, LinearUnit unit)
    {
        return spherical(point1.x, point1.y, point2.x, point2.y, unit);
    }

    /**
     * The great-circle distance on the geographic system's sphere, as an angle or a length. A
     * non-earth plane has no sphere, so there it is the cartesian distance.
     */
    private double spherical(double x1, double y1, double x2, double y2, Unit unit)
    {
        if (isNonEarth())
        {
            return cartesian(x1, y1, x2, y2, unit);
        }
        DoublePoint p1 = toReference(x1, y1);
        DoublePoint p2 = toReference(x2, y2);
        if (isProjected())
        {
            getProjection().inverse(p1);
            getProjection().inverse(p2);
        }
        double lat1 = Math.toRadians(p1.y);
        double lat2 = Math.toRadians(p2.y);
        double sinLat = Math.sin((lat2 - lat1) / 2);
        double sinLon = Math.sin(Math.toRadians(p2.x - p1.x) / 2);
        double h = sinLat * sinLat + Math.cos(lat1) * Math.cos(lat2) * sinLon * sinLon;
        double angle = 2 * Math.asin(Math.min(1, Math.sqrt(h)));
        if (unit instanceof AngularUnit)
        {
            return AngularUnit.radian.convert(angle, unit);
        }
        return LinearUnit.meter.convert(angle * getGeographicCoordinateSystem().getSemiMajorAxis(), unit);
    }

    private DoublePoint toReference(double x, double y)
    {
        DoublePoint p = new DoublePoint(x, y);
        if (getAffineTransform() != null)
        {
            getAffineTransform().inverseTransform(p);
        }
        return p;
    }

    /**
     * Returns the MapBasic CoordSys clause, with its Affine part when there is one.
     */
    public String toMapBasicString()
    {
        String s = getReferenceSystem().toMapBasicString();
        if (getAffineTransform() == null)
        {
            return s;
        }
        Unit unit = isLongLat() ? (Unit) getAngularUnit() : getLinearUnit();
        return s + " Affine Units \"" + unit.getName() + "\", " + getAffineTransform();
    }

    // The engine's other renderings of the clause are all toMapBasicString() here.

    public String toMapBasicString2()
    {
        return toMapBasicString();
    }

    public String createMapBasicString()
    {
        return toMapBasicString();
    }

    public String createMapXString()
    {
        return toMapBasicString();
    }

    public String computeMapInfoString(boolean unk)
    {
        return toMapBasicString();
    }

    public String computeMapInfoString(boolean unk, boolean unk2)
    {
        return toMapBasicString();
    }

    public boolean equals(CoordSys csys2)
    {
        return equals((Object) csys2);
    }

    /**
     * Systems are equal when they have the same SRS name and the same clause.
     */
    public boolean equals(Object o)
    {
        return o instanceof CoordSys
                && ParamListFactory.createParamList(this).equals(ParamListFactory.createParamList((CoordSys) o));
    }

    public int hashCode()
    {
        return ParamListFactory.createParamList(this).hashCode();
    }

    /**
     * Systems are equivalent when their coordinates mean the same, whatever their names.
     */
    public boolean equivalent(CoordSys csys2)
    {
        return csys2 != null && toMapBasicString().equals(csys2.toMapBasicString());
    }

    public AffineTransform getAffineTransform()
    {
        return m_affineTransform;
    }

    public SpatialReferenceSystem getReferenceSystem()
    {
        return m_referenceSystem;
    }

    public GeographicCoordinateSystem getGeographicCoordinateSystem()
    {
        return getReferenceSystem().getGeographicCoordinateSystem();
    }

    public Projection getProjection()
    {
        return getReferenceSystem().getProjection();
    }

    /**
     * Returns the unit of a projected or non-earth system, null for long/lat.
     */
    public LinearUnit getLinearUnit()
    {
        return getReferenceSystem().getLinearUnit();
    }

    /**
     * Returns the unit of the geographic system, null for a non-earth system.
     */
    public AngularUnit getAngularUnit()
    {
        return isNonEarth() ? null : getGeographicCoordinateSystem().getAngularUnit();
    }

    public String getSrsName()
    {
        return getReferenceSystem().getSrsName();
    }

    public String getCode()
    {
        return getReferenceSystem().getCode();
    }

    public String getCodeSpace()
    {
        return getReferenceSystem().getCodeSpace();
    }

    /**
     * Returns one millimetre on the ground in the unit of the reference coordinates.
     */
    public double getPrecision()
    {
        if (isLongLat())
        {
            return AngularUnit.radian.convert(0.001 / getGeographicCoordinateSystem().getSemiMajorAxis(),
                    getAngularUnit());
        }
        return LinearUnit.meter.convert(0.001, getLinearUnit());
    }

    public int getQuadrant()
    {
        return m_quadrant;
    }

    public boolean isNonEarth()
    {
        return getGeographicCoordinateSystem() == null;
    }

    public boolean isProjected()
    {
        return getProjection() != null;
    }

    public boolean isLongLat()
    {
        return !isNonEarth() && !isProjected();
    }
}
