package com.zalberio.dp.wms;

import com.zalberio.coordsys.CoordSys;
import com.zalberio.coordsys.CoordTransform;
import com.zalberio.dp.TableInfo;
import com.zalberio.mapj.MXJLog;
import com.zalberio.util.DoubleRect;
import com.zalberio.wms.util.SRSDoubleRect;
import com.zalberio.wms.util.WMSLayer;
import com.zalberio.wms.util.WMSServerCapabilities;
import com.zalberio.wms.util.WMSServerConnection;

import java.io.IOException;
import java.io.Serializable;
import java.util.Iterator;
import java.util.List;

import org.apache.commons.logging.Log;

/**
 * The WMS raster table info contains information about a Table in a WMS server.
 */
public class WMSRasterTableInfo implements  TableInfo, Serializable {

	private static final Log LOG = MXJLog.getLog("com.zalberio.dp.wms.WMSRasterTableInfo"); 

	private String m_name;
	private CoordSys m_coordsys;
	private boolean m_bHasRaster;
	private List m_layers;
	private String m_wmsServer;
	private List m_styles;
	private DoubleRect m_bounds;

	/**
	 * Constructor for table info
	 * 
	 * @param tableDesc supplies the table name, coordsys, layers and styles
	 * @param wmsServer the url
	 * @param bHasRaster whether the table has a raster
	 */
	public WMSRasterTableInfo(WMSRasterTableDescHelper tableDesc, String wmsServer, boolean bHasRaster) {
		m_name = tableDesc.getTableName();
		m_layers = tableDesc.getLayerNames();
		m_coordsys = tableDesc.getCoordSys();
		m_bHasRaster = bHasRaster;
		m_wmsServer = wmsServer;
		m_styles = tableDesc.getStyles();
	}

	public String getWmsServer() {
		return m_wmsServer;
	}

	public List getStyles() {
		return m_styles;
	}
	
	/* (non-Javadoc)
	 * @see com.zalberio.dp.TableInfo#getName()
	 */
	public String getName() {
		return m_name;
	}

	/* (non-Javadoc)
	 * @see com.zalberio.dp.TableInfo#getCoordSys()
	 */
	public CoordSys getCoordSys() {
		return m_coordsys;
	}

	/* (non-Javadoc)
	 * @see com.zalberio.dp.TableInfo#getColumnCount()
	 */
	public int getColumnCount() throws Exception {
		return 0;
	}

	/* (non-Javadoc)
	 * @see com.zalberio.dp.TableInfo#getColumnName(int)
	 */
	public String getColumnName(int index) throws Exception {
		throw new IllegalArgumentException("Column index out of bounds: " + index);
	}

	/* (non-Javadoc)
	 * @see com.zalberio.dp.TableInfo#getColumnIndex(java.lang.String)
	 */
	public int getColumnIndex(String columnName) throws Exception {
		return -1;
	}

	/* (non-Javadoc)
	 * @see com.zalberio.dp.TableInfo#getColumnType(int)
	 */
	public int getColumnType(int index) throws Exception {
		throw new IllegalArgumentException("Column index out of bounds: " + index);
	}

	/* (non-Javadoc)
	 * @see com.zalberio.dp.TableInfo#getPrimaryKeyInfo()
	 */
	public int[] getPrimaryKeyInfo() throws Exception {
		return null;
	}

	/* (non-Javadoc)
	 * @see com.zalberio.dp.TableInfo#hasRaster()
	 */
	public boolean hasRaster() throws Exception {
		return m_bHasRaster;
	}

	/* (non-Javadoc)
	 * @see com.zalberio.dp.TableInfo#getBounds()
	 */
	public DoubleRect getBounds() throws Exception {
		// Bounds are computed lazily on first use and need a live server round trip. A failed init
		// leaves them null, so the next call retries.
		if(m_bounds == null)
		{
			init();
		}
		return m_bounds;
	}
	
	private void init() throws IOException
	{
		List knownLayers = null;
		// Worked out in full before m_bounds is set, so a failed init leaves no partial bounds.
		DoubleRect bounds = null;
		
		WMSServerConnection connection = WMSServerConnection.open(m_wmsServer);
		WMSServerCapabilities capabilities = connection.getCapabilities();
		knownLayers = capabilities.getLayers();

      	// Every requested layer must exist on the server. The result is the union of their bounds.
      	for(Iterator layersIt = m_layers.iterator();layersIt.hasNext();)
      	{
          	boolean found = false;
          	String layerName = (String)layersIt.next();
          	for(Iterator it = knownLayers.iterator();it.hasNext();)
          	{
          		WMSLayer layer = (WMSLayer)it.next();
          		if(layer.getName().equals(layerName))
          		{
              		found = true;
              		if (bounds == null) {
              			
              			bounds = calculateBounds(layer);
              		}
              		else
              		{
              			// union modifies bounds in place, a copy of the first layer's box.
              			bounds.union(calculateBounds(layer));
              		}
          	
          			break;
          		}
          	}
          	if(! found)
          	{
            	throw new RuntimeException("Layer " + layerName + " not found on WMS server " + m_wmsServer);
           	}
       	}
      	if(bounds == null)
      	{
      		throw new RuntimeException("No layers found at WMS server: " + m_wmsServer);
      	}
		//need to transform to the required coordsys
		if(! m_coordsys.equivalent(CoordSys.longLatWGS84)
			&& ! (m_coordsys instanceof UnknownCoordSys))
		{
			new CoordTransform(CoordSys.longLatWGS84, getCoordSys()).forward(bounds);
		}
		m_bounds = bounds;
	}
	
	private DoubleRect calculateBounds(WMSLayer layer)
	{
		DoubleRect bounds = null;
		
       	// Only an unknown, non-longlat system looks for a bounding box matching its own srs name.
       	if(m_coordsys.isLongLat()
      			|| ! (m_coordsys instanceof UnknownCoordSys))
      	{
			bounds = layer.getLatLongBoundingBox();
      	}
      	else	
      	{
      		/*
      		 * Will get here if the srsName is unknown.  
      		 * Try to see which of the layers BoundingBoxes match the srsName(EPSG:xxxx)
      		 * Will return either latLongBoundingBox (or boundingBox)
      		 */
      		List boundingBoxes  = layer.getBoundingBoxes();
      		String srsName = getSrsName();
      		Iterator it = boundingBoxes.iterator();
      		while(it.hasNext() && bounds == null)
      		{
      			SRSDoubleRect srsRect = (SRSDoubleRect)it.next();
      			// The srs match ignores case, and the first match wins.
      			if(srsRect.getSRS().equalsIgnoreCase(srsName))
      			{
      				bounds = srsRect;
      			}
      		}
      		if(bounds == null )
      		{
      			// No box matched the name, so this falls back to the long/lat box.
      			bounds = layer.getLatLongBoundingBox();
      		}
      	}
      	// A copy, because union and forward change the box in place and the layer is cached.
      	return bounds == null ? null : new DoubleRect(bounds.xmin, bounds.ymin, bounds.xmax, bounds.ymax);
	}
	
	private String getSrsName()
	{
		String srsName = null;
		if(m_coordsys instanceof UnknownCoordSys)
		{
			srsName = ((UnknownCoordSys)m_coordsys).getActualSrsName();
		}
		else
		{
			srsName = m_coordsys.getSrsName();
		}
		return srsName;
	}
}
