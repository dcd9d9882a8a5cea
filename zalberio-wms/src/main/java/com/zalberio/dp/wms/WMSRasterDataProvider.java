/*
 * Serves a WMS server as a raster data provider. Every query method except queryInRect and
 * queryForColumnStatistics returns a RasterFeatureSet with no feature whose table info reports no
 * raster, while queryInRect fetches a map image from the server and returns it as the single
 * feature. Table info comes from WMSRasterTableInfoCache keyed on the descriptor, the server URL
 * and the raster flag, so the raster and non-raster views of one table are separate cache entries.
 * The descriptor given to these methods must be a WMSRasterTableDescHelper, or the cast in the
 * private getTableInfo fails.
 */
package com.zalberio.dp.wms;

import com.zalberio.coordsys.CoordSys;
import com.zalberio.coordsys.CoordTransform;
import com.zalberio.dp.Attribute;
import com.zalberio.dp.ColumnStatistics;
import com.zalberio.dp.DataProvider;
import com.zalberio.dp.FeatureSet;
import com.zalberio.dp.Geometry;
import com.zalberio.dp.PrimaryKey;
import com.zalberio.dp.QueryParams;
import com.zalberio.dp.TableDescHelper;
import com.zalberio.dp.TableInfo;
import com.zalberio.dp.jai.MiJaiRaster;
import com.zalberio.dp.util.FeatureImpl;
import com.zalberio.dp.util.RasterFeatureSet;
import com.zalberio.mapj.MXJLog;
import com.zalberio.unit.Unit;
import com.zalberio.util.DoublePoint;
import com.zalberio.util.DoubleRect;
import com.zalberio.wms.util.WMSMapBean;
import com.zalberio.wms.util.WMSMapRequestBean;
import com.zalberio.wms.util.WMSRequestType;
import com.zalberio.wms.util.WMSServerCapabilities;
import com.zalberio.wms.util.WMSServerConnection;
import com.zalberio.xmlprot.ConnectionProtocolUtil;

import java.awt.image.BufferedImage;
import java.util.Iterator;
import java.util.List;

import org.apache.commons.logging.Log;

public class WMSRasterDataProvider implements DataProvider {
	
	private static final Log LOG = MXJLog.getLog("com.zalberio.dp.wms.WMSRasterDataProvider");
	
	
	static{
		// Runs once at class load, so the registration is in place before any provider instance
		// exists.
		ConnectionProtocolUtil.registerFloatingStandardParallelOff("wms");
	}
	
	/**
	 * Base URL of the WMS server; it is part of every table info cache key and becomes the server
	 * that table info connects to.
	 */
	private String m_wmsServer;

	public WMSRasterDataProvider(String wmsServer) {
		m_wmsServer = wmsServer;
	}
	
	/* (non-Javadoc)
	 * @see com.zalberio.dp.DataProvider#dispose()
	 */
	public void dispose() throws Exception {
	}

	/* (non-Javadoc)
	 * @see com.zalberio.dp.DataProvider#getTableInfo(com.zalberio.dp.TableDescHelper)
	 */
	public TableInfo getTableInfo(TableDescHelper tdHelper) throws Exception {
		// The public form always asks for the raster view of the table, the same one queryInRect
		// returns.
		return getTableInfo(tdHelper, true);
	}

	/* (non-Javadoc)
	 * @see com.zalberio.dp.DataProvider#queryAll(com.zalberio.dp.TableDescHelper, java.lang.String[], com.zalberio.coordsys.CoordSys, com.zalberio.dp.QueryParams)
	 */
	public FeatureSet queryAll(TableDescHelper tdHelper, String[] columns,
			CoordSys filterCoordSys, QueryParams params) throws Exception {
		// The server is not contacted here; the result carries only the non-raster table info and
		// no feature, as do the other query methods below apart from queryInRect.
		return new RasterFeatureSet(getTableInfo(tdHelper, false), null, null);
	}

	/* (non-Javadoc)
	 * @see com.zalberio.dp.DataProvider#queryAtPoint(com.zalberio.dp.TableDescHelper, java.lang.String[], com.zalberio.coordsys.CoordSys, com.zalberio.util.DoublePoint, com.zalberio.coordsys.CoordSys, com.zalberio.dp.QueryParams)
	 */
	public FeatureSet queryAtPoint(TableDescHelper tdHelper, String[] columns,
			CoordSys filterCoordSys, DoublePoint point,
			CoordSys pointCoordSys, QueryParams params) throws Exception {
		return new RasterFeatureSet(getTableInfo(tdHelper, false), null, null);
	}

	/* (non-Javadoc)
	 * @see com.zalberio.dp.DataProvider#queryByAttribute(com.zalberio.dp.TableDescHelper, java.lang.String[], com.zalberio.coordsys.CoordSys, com.zalberio.dp.Attribute, java.lang.String, com.zalberio.dp.QueryParams)
	 */
	public FeatureSet queryByAttribute(TableDescHelper tdHelper,
			String[] columns, CoordSys filterCoordSys, Attribute sourceAttr,
			String literal, QueryParams params) throws Exception {
		return new RasterFeatureSet(getTableInfo(tdHelper, false), null, null);
	}

	/* (non-Javadoc)
	 * @see com.zalberio.dp.DataProvider#queryByAttributes(com.zalberio.dp.TableDescHelper, com.zalberio.coordsys.CoordSys, java.util.List, java.util.List, java.util.List, java.util.List, com.zalberio.dp.QueryParams)
	 */
	public FeatureSet queryByAttributes(TableDescHelper tdHelper,
			CoordSys filterCoordSys, List sourceAttrs, List literals,
			List couplers, List fetchColumns, QueryParams params)
			throws Exception {
		return new RasterFeatureSet(getTableInfo(tdHelper, false), null, null);
	}

	/* (non-Javadoc)
	 * @see com.zalberio.dp.DataProvider#queryByPrimaryKey(com.zalberio.dp.TableDescHelper, java.lang.String[], com.zalberio.coordsys.CoordSys, com.zalberio.dp.PrimaryKey[], com.zalberio.dp.QueryParams)
	 */
	public FeatureSet queryByPrimaryKey(TableDescHelper tdHelper,
			String[] columns, CoordSys filterCoordSys, PrimaryKey[] keys,
			QueryParams params) throws Exception {
		return new RasterFeatureSet(getTableInfo(tdHelper, false), null, null);
	}

	/* (non-Javadoc)
	 * @see com.zalberio.dp.DataProvider#queryForColumnStatistics(com.zalberio.dp.TableDescHelper, java.lang.String, com.zalberio.dp.QueryParams)
	 */
	public ColumnStatistics queryForColumnStatistics(
			TableDescHelper tdHelper, String fieldName, QueryParams params)
			throws Exception {
		// No statistics are given, as this provider's table info reports zero columns.
		return null;
	}

	/* (non-Javadoc)
	 * @see com.zalberio.dp.DataProvider#queryInRadius(com.zalberio.dp.TableDescHelper, java.lang.String[], com.zalberio.coordsys.CoordSys, com.zalberio.util.DoublePoint, double, com.zalberio.unit.Unit, com.zalberio.dp.QueryParams)
	 */
	public FeatureSet queryInRadius(TableDescHelper tdHelper, String[] columns,
			CoordSys filterCoordSys, DoublePoint center, double radius,
			Unit unit, QueryParams params) throws Exception {
		return new RasterFeatureSet(getTableInfo(tdHelper, false), null, null);
	}

	/* (non-Javadoc)
	 * @see com.zalberio.dp.DataProvider#queryInRegion(com.zalberio.dp.TableDescHelper, java.lang.String[], com.zalberio.coordsys.CoordSys, com.zalberio.dp.Geometry, com.zalberio.dp.QueryParams)
	 */
	public FeatureSet queryInRegion(TableDescHelper tdHelper, String[] columns,
			CoordSys filterCoordSys, Geometry geometry, QueryParams params)
			throws Exception {
		return new RasterFeatureSet(getTableInfo(tdHelper, false), null, null);
	}

	public FeatureSet queryInRect(TableDescHelper tdHelper, String[] columns,
			CoordSys filterCoordSys, DoubleRect rect, QueryParams params)
	throws Exception {
		// Only an explicit request for no raster skips the server; a null params is treated as a
		// raster request.
		if (params != null && params.getRaster() == false) {
			return new RasterFeatureSet(getTableInfo(tdHelper, false), null, null);
		}
		
		// Throws ClassCastException for any other TableDescHelper.
		WMSRasterTableDescHelper helper = (WMSRasterTableDescHelper) tdHelper;
		
		// Raster view of the table; its getWmsServer is this provider's m_wmsServer, so the
		// connection below targets the same server.
		WMSRasterTableInfo tableInfo = (WMSRasterTableInfo) getTableInfo(tdHelper);
		WMSServerConnection conn = WMSServerConnection.open(tableInfo.getWmsServer());
		WMSServerCapabilities capabilities = conn.getCapabilities();
		
		capabilities.getLayers();
		
        // translate coordsys to one of servers supported srs
		
        String crs = getSrsName(tableInfo.getCoordSys());
        
        Iterator layersIt = helper.getLayerNames().iterator();
        Iterator stylesIt = helper.getStyles().iterator();
        while(layersIt.hasNext() && stylesIt.hasNext()) {
        	String layer = (String)layersIt.next();
        }
        
		String finalFormat = helper.getFormat();
		
		// check that this type of request is supported
		boolean typeFound = false;
		// Only the GetMap request's formats count, as the image is fetched with GetMap.
		Iterator it = capabilities.getRequestTypes().iterator();
		// Scans the advertised request types and stops at the first GetMap entry that lists the
		// helper's format; a format supported only by other request types still leads to the
		// exception below.
		while(it.hasNext()) {
			WMSRequestType type = (WMSRequestType) it.next();
			if ("GetMap".equals(type.getType()) && type.isFormatSupported(finalFormat)) {
				typeFound = true;
				break;
			}
		}
		if (!typeFound) {
			throw new Exception("The WMS server at " + tableInfo.getWmsServer() + 
					" does not support the specified request type: " + finalFormat);
		}
		
        DoubleRect destRect = new DoubleRect();
        // rect is in the caller's filterCoordSys; forward writes the box in the table's coordinate
        // system into destRect, which becomes the bounding box sent to the server.
        new CoordTransform(filterCoordSys, tableInfo.getCoordSys()).forward(rect, destRect);

		// Pixel size comes from the unconverted rect, truncated toward zero: a 640.9 by 480.2 rect
		// asks for a 640 by 480 image.
		int width = (int) rect.width();
		int height = (int) rect.height();
		// crs is the table's SRS name from getSrsName, so an unrecognised name still reaches the
		// server exactly as given.
		WMSMapBean mapBean = new WMSMapBean(helper.getLayerNames(), crs, destRect, width, height);
        // map bean created
		
		// create the map request bean
		WMSMapRequestBean mapRequestBean = new WMSMapRequestBean(mapBean, helper.getStyles(), finalFormat);

		// specify other options
		mapRequestBean.setTransparency(true);

		// send the request
		WMSServerConnection.open(m_wmsServer);
		// Uses the connection opened above, whose capabilities were just checked for the format.
		BufferedImage image = conn.getMap(mapRequestBean); 

		// The image is placed against the original rect in the caller's system, with its pixel
		// grid spanning 0,0 to width,height.
		MiJaiRaster mijai = new MiJaiRaster(image, rect, new DoubleRect(0,0,width, height), null);
		
		// A feature with no geometry, attributes or key, holding only the raster.
		FeatureImpl feature = new FeatureImpl((Geometry)null, (List)null, (Attribute)null, (Attribute)null, (Object)null, mijai);
		
		// Returned with the raster view of the table info, matching its hasRaster flag to the
		// feature it carries.
		return new RasterFeatureSet(getTableInfo(tdHelper, true), null, feature);
	}

	/**
	 * UnknownCoordSys.getSrsName answers from its shared template, so for those the name it was
	 * created with is used instead; an UnknownCoordSys made for "EPSG:12345" sends that string.
	 */
	private String getSrsName(CoordSys coordSys)
	{
		String srsName = null;
		if(coordSys instanceof UnknownCoordSys)
		{
			srsName = ((UnknownCoordSys)coordSys).getActualSrsName();
		}
		else
		{	
			srsName = coordSys.getSrsName();
		}
		return srsName;
	}
	
	/**
	 * Each distinct combination of helper, server and flag gets one cached WMSRasterTableInfo.
	 */
	private TableInfo getTableInfo(TableDescHelper tdHelper, boolean hasRaster) throws Exception {
		return WMSRasterTableInfoCache.getTableInfo((WMSRasterTableDescHelper)tdHelper, m_wmsServer, hasRaster);
	}

}
