/*
 * Describes one WMS table for the data provider: its name, the layers to draw with one style each
 * paired by position, the coordinate system and the image format. The coordinate system is either
 * passed directly or built from an SRS name, falling back to UnknownCoordSys when the factory
 * returns null. equals and hashCode let instances serve as WMSRasterTableInfoCache keys.
 */
package com.zalberio.dp.wms;

import com.zalberio.coordsys.CoordSys;
import com.zalberio.coordsys.CoordSysFactory;
import com.zalberio.dp.ITurnOffFloatingStandardParallel;
import com.zalberio.dp.RenditionType;
import com.zalberio.dp.TableDescHelper;
import com.zalberio.util.ParamListFactory;
import com.zalberio.util.Verify;

import java.util.List;

public class WMSRasterTableDescHelper implements TableDescHelper, ITurnOffFloatingStandardParallel {

	private String m_tableName;
	
	
	private List m_layerNames;
	private List m_styles;
	private CoordSys m_coordsys;
	private String m_format;

	public WMSRasterTableDescHelper(String tableName, List layerNames,
			List styles, CoordSys coordsys, String format) {
		super();
		// All five arguments are required; a null one makes Verify throw before any field is set.
		Verify.notNull(tableName,"tableName");
		Verify.notNull(layerNames,"layerNames");
		Verify.notNull(styles,"styles");		
		Verify.notNull(coordsys,"coordsys");
		Verify.notNull(format,"format");
		
		// Styles pair with layers by index, so the counts must match: two layers with one style
		// throw IllegalArgumentException.
		if (layerNames.size() != styles.size()) {
			throw new IllegalArgumentException(
					"The number of layers should " +
					"equal the number of styles.");
		}

		m_tableName = tableName;
		m_layerNames = layerNames;
		m_styles = styles;
		m_coordsys = coordsys;
		m_format = format;
	}
	
	/**
	 * Builds the coordinate system from srsName before delegating, so the checks above still apply
	 * to the result.
	 */
	public WMSRasterTableDescHelper(String tableName, List layerNames,
			List styles, String srsName, String format) throws Exception{
		this(tableName, layerNames, styles, createCoordSys(srsName), format);
	}


	// falls back to an UnknownCoordSys when the srs name is not recognised
	private static CoordSys createCoordSys(String srsName) throws Exception
	{
		CoordSys csys = CoordSysFactory.createCoordSys(srsName);
		if(csys == null)
		{
			csys = UnknownCoordSys.getInstance(srsName);
		}
		return csys;
	}

	public CoordSys getCoordSys() {
		return m_coordsys;
	}

	/**
	 * This table has no label, rendition, key or spatial columns; these getters return null or
	 * RenditionType.none.
	 */
	public String getLabelRenditionColumn() {
		return null;
	}

	public RenditionType getLabelRenditionColumnType() {
		return RenditionType.none;
	}

	public String[] getPrimaryKeyColumns() {
		return null;
	}

	public String getRenditionColumn() {
		return null;
	}

	public RenditionType getRenditionType() {
		return RenditionType.none;
	}

	public String getSpatialColumn() {
		return null;
	}

	public String getTableName() {
		return m_tableName;
	}
	
	public List getLayerNames() {
		return m_layerNames;
	}
	
	public List getStyles() {
		return m_styles;
	}
	
	public String getFormat() {
		return m_format;
	}
	
	/**
	 * Format is not compared, so helpers that differ only in format are equal; the cached table
	 * info does not hold the format.
	 */
	public boolean equals (Object other) {
		if (!(other instanceof WMSRasterTableDescHelper)) {
			return false;
		}
		
		WMSRasterTableDescHelper helperOther = (WMSRasterTableDescHelper) other;
		
		return m_tableName.equals(helperOther.m_tableName) &&
			m_layerNames.equals(helperOther.m_layerNames) &&
			m_styles.equals(helperOther.m_styles) &&
			m_coordsys.equals(helperOther.m_coordsys);
	}
	
	public int hashCode() {
		int result = 17;
		result = result * 37 + m_tableName.hashCode();
		result = result * 37 + m_layerNames.hashCode();
		result = result * 37 + m_styles.hashCode();
		// The coordinate system is hashed through its ParamListFactory parameter list rather than
		// its own hashCode.
		result = result * 37 + ParamListFactory.createParamList(m_coordsys).hashCode();
		return result;
	}


}
