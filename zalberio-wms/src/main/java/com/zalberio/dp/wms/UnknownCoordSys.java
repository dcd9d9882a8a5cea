/*
 * Gives WMS layers whose SRS name the coordinate system factory cannot resolve a usable CoordSys.
 * Every instance is built from one shared template, a non-earth system in metres with an affine
 * transform created once when the class loads, and each overridden method forwards to that
 * template. The only per-instance state is the SRS name as requested, which getActualSrsName
 * returns so requests can still send that name, while getSrsName answers from the template.
 * getInstance keeps one instance per name in a static map, so repeated lookups of the same name
 * return the same object.
 */
package com.zalberio.dp.wms;

import com.zalberio.coordsys.AffineTransform;
import com.zalberio.coordsys.CoordSys;
import com.zalberio.coordsys.GeographicCoordinateSystem;
import com.zalberio.coordsys.Projection;
import com.zalberio.coordsys.SpatialReferenceSystem;
import com.zalberio.unit.AngularUnit;
import com.zalberio.unit.LinearUnit;
import com.zalberio.util.DoublePoint;

import java.util.HashMap;

public class UnknownCoordSys extends CoordSys
{
	/**
	 * Maps each requested SRS name to its single instance; getInstance adds entries and nothing
	 * removes them.
	 */
	private static final HashMap m_srsNameMap = new HashMap();
	
	private String m_srsName = null;
	/**
	 * Shared template that every instance is built from and forwards to; set once by the static
	 * block below.
	 */
	private static CoordSys m_CSYS = null;

	static{
	  	try{
	  		m_CSYS = CoordSys.createFromMapBasic("CoordSys NonEarth Units \"m\" Affine Units \"m\", 1, 0, 0, 0, -1, 0");
	  	}
	  	catch(Exception e)
	  	{
	  	}
	}


	public static UnknownCoordSys getInstance(String srsName) throws Exception{

		// A null name is stored under the key "EPSG:None", so all null requests share one instance
		// and getActualSrsName returns that string for it.
		if(srsName == null ) srsName = "EPSG:None";

		UnknownCoordSys csys = (UnknownCoordSys)m_srsNameMap.get(srsName);
		// Only the first request for a name constructs an instance; two calls with "EPSG:12345"
		// return the same object.
		if(csys == null)
		{
			csys = new UnknownCoordSys(srsName);
			m_srsNameMap.put(srsName, csys);
		}
		return csys;
	}

	protected UnknownCoordSys(String srsName) throws Exception
	{
		// The superclass receives the template's reference system and affine transform, so the
		// base state matches the template.
		super(m_CSYS.getReferenceSystem(),m_CSYS.getAffineTransform());
		m_srsName = srsName;
	}

	/**
	 * Returns the name this instance was requested with, not the template's; code that sends an
	 * SRS to a server uses this instead of getSrsName.
	 */
	public String getActualSrsName()
	{
		return m_srsName;
	}

	/**
	 * From here on each method passes its arguments to the template and returns the template's
	 * result unchanged, so distances, strings, units and comparisons never depend on m_srsName.
	 */
	public void adjustPointsUsingDistance(DoublePoint lonLat1,
			DoublePoint lonLat2, double distance, LinearUnit unit,
			boolean unk, boolean spherical) {
		m_CSYS.adjustPointsUsingDistance(lonLat1, lonLat2, distance, unit, unk, spherical);
		
	}

	public double cartesianDistance(double x1, double y1, double x2,
			double y2, AngularUnit unit) {
		return m_CSYS.cartesianDistance(x1, y1, x2, y2, unit);
	}

	public double cartesianDistance(double x1, double y1, double x2,
			double y2, LinearUnit unit) {
		return m_CSYS.cartesianDistance(x1, y1, x2, y2, unit);
	}

	public double cartesianDistance(DoublePoint point1,
			DoublePoint point2, AngularUnit unit) {
		return m_CSYS.cartesianDistance(point1, point2, unit);
	}

	public double cartesianDistance(DoublePoint point1,
			DoublePoint point2, LinearUnit unit) {
		return m_CSYS.cartesianDistance(point1, point2, unit);
	}

	public String computeMapInfoString(boolean unk,
			boolean unk2) {
		return m_CSYS.computeMapInfoString(unk, unk2);
	}

	public String computeMapInfoString(boolean unk) {
		return m_CSYS.computeMapInfoString(unk);
	}

	public String createMapBasicString() {
		return m_CSYS.createMapBasicString();
	}

	public String createMapXString() {
		return m_CSYS.createMapXString();
	}

	public boolean equals(CoordSys csys2) {
		return m_CSYS.equals(csys2);
	}

	/**
	 * Equality is decided by the template, so the stored SRS name plays no part in it.
	 */
	public boolean equals(Object o) {
		return m_CSYS.equals(o);
	}

	public boolean equivalent(CoordSys csys2) {
		return m_CSYS.equivalent(csys2);
	}

	public AffineTransform getAffineTransform() {
		return m_CSYS.getAffineTransform();
	}

	public AngularUnit getAngularUnit() {
		return m_CSYS.getAngularUnit();
	}

	public String getCode() {
		return m_CSYS.getCode();
	}

	public String getCodeSpace() {
		return m_CSYS.getCodeSpace();
	}

	public GeographicCoordinateSystem getGeographicCoordinateSystem() {
		return m_CSYS.getGeographicCoordinateSystem();
	}

	public LinearUnit getLinearUnit() {
		return m_CSYS.getLinearUnit();
	}

	public double getPrecision() {
		return m_CSYS.getPrecision();
	}

	public Projection getProjection() {
		return m_CSYS.getProjection();
	}

	public int getQuadrant() {
		return m_CSYS.getQuadrant();
	}

	public SpatialReferenceSystem getReferenceSystem() {
		return m_CSYS.getReferenceSystem();
	}

	/**
	 * Answers with the template's SRS name, not the one passed to getInstance.
	 */
	public String getSrsName() {
		return m_CSYS.getSrsName();
	}

	public boolean isLongLat() {
		return m_CSYS.isLongLat();
	}

	public boolean isNonEarth() {
		return m_CSYS.isNonEarth();
	}

	public boolean isProjected() {
		return m_CSYS.isProjected();
	}

	public double sphericalDistance(double x1, double y1, double x2,
			double y2, AngularUnit unit) {
		return m_CSYS.sphericalDistance(x1, y1, x2, y2, unit);
	}

	public double sphericalDistance(double x1, double y1, double x2,
			double y2, LinearUnit unit) {
		return m_CSYS.sphericalDistance(x1, y1, x2, y2, unit);
	}

	public double sphericalDistance(DoublePoint point1,
			DoublePoint point2, AngularUnit unit) {
		return m_CSYS.sphericalDistance(point1, point2, unit);
	}

	public double sphericalDistance(DoublePoint point1,
			DoublePoint point2, LinearUnit unit) {
		return m_CSYS.sphericalDistance(point1, point2, unit);
	}

	public String toMapBasicString() {
		return m_CSYS.toMapBasicString();
	}

	public String toMapBasicString2() {
		return m_CSYS.toMapBasicString2();
	}
	
}
