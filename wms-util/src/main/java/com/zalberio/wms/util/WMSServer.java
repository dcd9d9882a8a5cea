/*
 * Connects to a WMS server, downloads its GetCapabilities XML and turns it into Java objects, all
 * inside the constructor. The constructor appends the GetCapabilities query to HTTP URLs, parses
 * the reply with JDOM and checks the DOCTYPE name. A capabilities document is passed to
 * readCapabilitiesDocument. That method reads the version, the service name and title, the request
 * types with their formats, the GetMap URL and the exception formats. It then hands the top Layer
 * element to readLayer, which walks nested layers depth first. Every failure during construction
 * surfaces as a RuntimeException, and the getters then expose the filled fields.
 */
package com.zalberio.wms.util;

import com.zalberio.util.DoubleRect;
import com.zalberio.xml.XLink;
import com.zalberio.xmlprot.XMLUtils;

import java.io.InputStream;
import java.net.URL;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.jdom.DocType;
import org.jdom.Document;
import org.jdom.Element;
import org.jdom.input.SAXBuilder;

public class WMSServer
{
	// Tags
	private static final String TAG_SERVICE_EXCEPTION_REPORT= "ServiceExceptionReport"; // Service Exception Report
	/**
	 * Compared against the DOCTYPE element name of the fetched document, not against the root
	 * element.
	 */
	private static final String TAG_WMT_MS_GETCAPABILITIES = "WMT_MS_Capabilities"; // Server Capabilities
    private static final String TAG_SERVICE												= "Service";
    private static final String TAG_NAME													= "Name";
    private static final String TAG_TITLE												= "Title";
    private static final String TAG_CAPABILITY													= "Capability";
    private static final String TAG_REQUEST 												= "Request";
    private static final String TAG_FORMAT												= "Format";
    private static final String TAG_DCPTYPE													= "DCPType";	
    private static final String TAG_HTTP 													= "HTTP";
    private static final String TAG_GET   												= "Get";
    private static final String TAG_ONLINE_RESOURCE													= "OnlineResource";
    /**
     * Read in the XLink namespace, because OnlineResource carries the link as xlink:href.
     */
    private static final String TAG_HREF = "href";
    private static final String TAG_GETFEATUREINFO = "GetFeatureInfo";
    private static final String TAG_DESCRIBELAYER = "DescribeLayer";
    private static final String TAG_EXCEPTION								= "Exception";
    private static final String TAG_VENDORSPECCAPABILITIES							= "VendorSpecificCapabilities";
    private static final String TAG_USERDEFSYMBOLIZATION							= "UserDefinedSymbolization";
    private static final String TAG_LAYER = "Layer";
    private static final String TAG_SRS = "SRS";
    private static final String TAG_LATLONG_BOUNDING_BOX = "LatLonBoundingBox";
    private static final String TAG_SCALEHINT = "ScaleHint";
    private static final String TAG_ABSTRACT = "Abstract";
    private static final String TAG_BOUNDING_BOX = "BoundingBox";
    private static final String TAG_KEYWORDLIST = "KeywordList";
    private static final String TAG_STYLE = "Style";
    private static final String TAG_LENGENDURL = "LegendURL";
    private static final String TAG_SSURL = "StyleSheetURL";
    private static final String TAG_STYLEURL = "StyleURL";
    private static final String TAG_DIMENSION = "Dimension";
    /**
     * Although prefixed TAG_, this and the next constant are used as attribute names of Dimension
     * elements.
     */
    private static final String TAG_UNITS = "units";
    private static final String TAG_UNITSYMBOL = "unitSymbol";
    private static final String TAG_EXTENT = "Extent";
    private static final String TAG_ATTRIBUTION = "Attribution";
    private static final String TAG_AUTHORITYURL = "AuthorityURL";
    private static final String TAG_IDENTIFIER="Identifier";
    private static final String TAG_METADATAURL = "MetadataURL";
    private static final String TAG_DATAURL = "DataURL";
    private static final String TAG_FEATURELISTURL = "FeatureListURL";
    
    
    // Attribute names
    private static final String ATT_VERSION = "version";
    /**
     * These attribute values are passed to the layer as raw strings, or null when absent, without
     * any conversion here.
     */
    private static final String ATT_QUERYABLE = "queryable";
    private static final String ATT_CASCADED = "cascaded";
    private static final String ATT_OPAQUE = "opaque";
    private static final String ATT_NOSUBSETS = "noSubsets";
    private static final String ATT_FIXEDWIDTH = "fixedWidth";
    private static final String ATT_FIXEDHEIGHT = "fixedHeight";
    private static final String ATT_SRS ="SRS";
    private static final String ATT_MAXX = "maxx";
    private static final String ATT_MAXY = "maxy";
    private static final String ATT_MINX = "minx";
    private static final String ATT_MINY = "miny";
    private static final String ATT_RESX = "resx";
    private static final String ATT_RESY = "resy";
    
    // Default parameter for GetCapabilities
    private static final String REQUEST_PARAMETER = "SERVICE=WMS&" +
    											    "VERSION=1.1.1&" +
    											    "REQUEST=GetCapabilities";
    
    /**
     * Holds only layers that have a Name child, in document pre-order, so a parent comes before
     * its children.
     */
    private List m_availableLayers = new ArrayList();
    private List m_exceptionFormats = new ArrayList();
    /**
     * Holds one WMSRequestType per child of the Request element, in document order.
     */
    private List m_requestTypes = new ArrayList(); // WMS a Collection of all parsed WMSRequestType Objects
    private String m_version; // WMS Version
    private String m_serverName; // WMS Service, as set in the Capabilities,a public name for the service, used in metadata
    private String m_serverTitle; // WMS Service Title
    /**
     * Keeps the URL exactly as given, without the appended GetCapabilities query; each WMSLayer is
     * built with this URL too.
     */
    private URL m_serverCapabilitiesUrl = null; // Url from which Server capabilities were parsed
    /**
     * Ends in '?' or '&' so request parameters can be appended directly; stays null when the
     * server lists no GetMap request.
     */
    private URL m_serverMapUrl; // Request type GetMap Url
    
    public WMSServer(String serverUrl)
    {
        InputStream	inputStream = null;
        try
        {
            // This is the URL that was used to connect to the server.
            m_serverCapabilitiesUrl = new URL(serverUrl);

            if (serverUrl.startsWith("http"))
            {
                if (serverUrl.indexOf("?") > 0)
                {
                    serverUrl = serverUrl + "&" + REQUEST_PARAMETER;
                }
                else
                {
                    serverUrl = serverUrl + "?" + REQUEST_PARAMETER;
                }
            }

            URL url = new URL(serverUrl);

            // go get the capabilities document
            inputStream = url.openStream();

        	// validation is turned off
            SAXBuilder builder = XMLUtils.createSAXBuilder(false);
            // These three features stop the parser from resolving external entities and from
            // loading the DTD named in the DOCTYPE.
            builder.setFeature("http://xml.org/sax/features/external-general-entities", false);
            builder.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
            builder.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);

            Document capabilities = builder.build(inputStream);
            
        	// The reply type is chosen by DOCTYPE name, so a reply without a DOCTYPE gives a null
        	// dt and the next line throws.
        	DocType dt = capabilities.getDocType();
        	String docType = dt.getElementName();
        	// Parse the Server Capabilities
  			if(docType.equals(TAG_WMT_MS_GETCAPABILITIES))
  			{
  				readCapabilitiesDocument(capabilities);
  			}
  			else if(docType.equals(TAG_SERVICE_EXCEPTION_REPORT))
  			{
  				// The parsed exception report travels inside the WMSException, but the catch below
  				// still rewraps it as a RuntimeException.
  				throw new WMSException("Error connecting to "+serverUrl,capabilities );
  			}
			else
			{
				throw new RuntimeException("Unknown DOCTYPE element name: " + docType );
			}


        }
        catch (Exception e)
        {
             // Every failure is rethrown wrapped in a RuntimeException, including the WMSException
             // and the RuntimeException thrown above and any parse or I/O error.
             throw new RuntimeException(e);
        }
        finally
        {
            // Closing errors are swallowed so they cannot replace an exception already in flight.
            if (inputStream != null)
            {
                try
                {
                    inputStream.close();
                }
                catch (Throwable t){}
                inputStream = null;
            }
        }
    }
        
    /**
     * The Service, Capability, Request and Exception elements must be present, because getChild
     * returns null for a missing one and the chained calls then fail. Only Layer is checked for
     * absence.
     */
    private void readCapabilitiesDocument(Document capabilities) throws Exception
    {
    	int i;
		WMSRequestType type;
		Element root,service;
	
        root = capabilities.getRootElement();
        
        // Parse the WMS Version
        m_version = root.getAttributeValue(ATT_VERSION);
        
        // Populate the Server Meta Parameters
        // "Name|Title|Abstract|KeywordList|Online Resource|Contact Information|Fees|Access Constraints"
        service = root.getChild(TAG_SERVICE);
        m_serverName 	= service.getChildText(TAG_NAME);
        m_serverTitle 	= service.getChildText(TAG_TITLE);
        
        // Populate the Server Capabilities
		// "Request|Exception|VendorSpecificCapabilities?|UserDefinedSymbolization?|Layer"
        Element capability = root.getChild(TAG_CAPABILITY);
      
        // Populate the server Request Type
        // "GetCapabilities?|GetMap?|GetFeatureInfo?|DescribeLayer?"
        Element reqType = capability.getChild(TAG_REQUEST);
        // Takes every child element regardless of name, so each request element becomes a type
        // named after its tag, for example "GetMap".
        List reqTypeChildren = reqType.getChildren();
        Element requestTypeChild;
                
		for(i=0;i < reqTypeChildren.size();i++)
		{
        	requestTypeChild = (Element) reqTypeChildren.get(i);
        	// Add the Request Type to the Server
			type = new WMSRequestType(requestTypeChild.getName());
        	
		    // "Format+|DCPType*"
		    List list = requestTypeChild.getChildren(TAG_FORMAT);
		    Iterator iter = list.iterator();
		    Element item;
		    while (iter.hasNext())
		    {
		        item = (Element)iter.next();
	        
		        type.addFormat(item.getText());
		    }
        
			m_requestTypes.add(type);
			
			// Now Set up the GetMap URL on the server
			if("GetMap".equals(type.getType()))
			{
				    // Only the first DCPType, HTTP, Get and OnlineResource children are followed,
				    // and any one of them missing makes the chain fail.
				    String href = requestTypeChild.getChild(TAG_DCPTYPE).getChild(TAG_HTTP).getChild(TAG_GET).getChild(TAG_ONLINE_RESOURCE).getAttributeValue(TAG_HREF, XLink.NAMESPACE);
					char terminator = (href.indexOf('?') == -1) ? '?' : '&';
					m_serverMapUrl = new URL(href + terminator);
					
			}
		}
        
		// Build the Exception List
		for (Iterator it = capability.getChild(TAG_EXCEPTION).getChildren("Format").iterator(); it.hasNext();) {
			Element format = (Element) it.next();
        	m_exceptionFormats.add(format.getText());
		}
		// Render the Layers
		Element layerRoot = capability.getChild(TAG_LAYER);
		// A capabilities document without a Layer leaves the layer list empty.
		if(layerRoot != null)
		{			
			readLayer(layerRoot,null);
		}
		 
    }


	/**
	 * Builds one WMSLayer per Layer element and links it to parentLayer, which is null for the top
	 * layer. Child layers are read last, after this layer is fully populated.
	 */
	private void readLayer(Element layer,WMSLayer parentLayer) throws Exception{
		int i;
	
		// The layer is created even without a Name, so unnamed grouping layers still act as
		// parents for their children.
		WMSLayer wmslayer = new WMSLayer(m_serverCapabilitiesUrl.toString(),parentLayer);

		// Set the attributes of the layer.
		wmslayer.setQueryable(layer.getAttributeValue(ATT_QUERYABLE));
		wmslayer.setCascaded(layer.getAttributeValue(ATT_CASCADED));
		wmslayer.setOpaque(layer.getAttributeValue(ATT_OPAQUE));
		wmslayer.setNoSubsets(layer.getAttributeValue(ATT_NOSUBSETS));
		wmslayer.setFixedWidth(layer.getAttributeValue(ATT_FIXEDWIDTH));
		wmslayer.setFixedHeight(layer.getAttributeValue(ATT_FIXEDHEIGHT));
					
		// Add the named layer to the List of Layers Available on the Server
		Element name = layer.getChild(TAG_NAME);
		if(name != null)
		{
			wmslayer.setName(name.getText());
			m_availableLayers.add(wmslayer);
		}
		wmslayer.setTitle(layer.getChildText(TAG_TITLE));			
		wmslayer.setAbstract(layer.getChildText(TAG_ABSTRACT));
					
		// Set the Spatial Reference System
		// A single <SRS> Element may contain a string of the form "EPSG:XX EPSG:XX..."
		// instead of several <SRS> Elements
		List srsListFromServer = layer.getChildren(TAG_SRS);
		// With exactly one SRS element, its text is split on single spaces. For example,
		// "EPSG:4326 EPSG:900913" adds two entries. With several elements, each text is added
		// whole.
		if(srsListFromServer.size() == 1){
			String srsString = ((Element)srsListFromServer.get(0)).getText();
			// Split the string
			String[] srsStringArray = srsString.split(" ");
			for(i = 0; i < srsStringArray.length;i++){
				wmslayer.addSrs(srsStringArray[i]);
			}

		}
		else{
			for(Iterator srsListIter = srsListFromServer.iterator();srsListIter.hasNext();)
			{
				Element objSrsListElement = (Element)srsListIter.next();
				wmslayer.addSrs(objSrsListElement.getText());
			}
		}

		// Set the Lat/Long Bounding Box
		Element llboundingBox = layer.getChild(TAG_LATLONG_BOUNDING_BOX);
		// The bounding box is optional, but once present all four attributes are required, since
		// Double.parseDouble throws on a missing value.
		if(llboundingBox != null)
		{
				DoubleRect llBbox = new DoubleRect();
				llBbox.xmin = Double.parseDouble(llboundingBox.getAttributeValue(ATT_MINX));
				llBbox.ymin = Double.parseDouble(llboundingBox.getAttributeValue(ATT_MINY));
				llBbox.xmax = Double.parseDouble(llboundingBox.getAttributeValue(ATT_MAXX));
				llBbox.ymax = Double.parseDouble(llboundingBox.getAttributeValue(ATT_MAXY));
				wmslayer.setLatLongBoundingBox(llBbox);
		}

		// Set the Bounding Box
		List boundingBoxList = layer.getChildren(TAG_BOUNDING_BOX);
		// Each BoundingBox keeps its own SRS, and minx, miny, maxx and maxy are required as above.
		for(Iterator boundingBoxListIter = boundingBoxList.iterator();boundingBoxListIter.hasNext();)
		{

			Element boundingBox = (Element)boundingBoxListIter.next();
			SRSDoubleRect bBox = new SRSDoubleRect();
			String srsName=boundingBox.getAttributeValue(ATT_SRS);
			bBox.setSRS(srsName);
			bBox.xmin = Double.parseDouble(boundingBox.getAttributeValue(ATT_MINX));
			bBox.ymin = Double.parseDouble(boundingBox.getAttributeValue(ATT_MINY));
			bBox.xmax = Double.parseDouble(boundingBox.getAttributeValue(ATT_MAXX));
			bBox.ymax = Double.parseDouble(boundingBox.getAttributeValue(ATT_MAXY));

			//Read the resolution X and Y of the bounding box
			String resolution = boundingBox.getAttributeValue(ATT_RESX);
			// resx and resy are optional; when absent or empty, the box keeps its default
			// resolution.
			if(resolution != null && resolution.length() != 0)
				bBox.resx = Double.parseDouble(resolution);
			resolution =  boundingBox.getAttributeValue(ATT_RESY);
			if(resolution != null && resolution.length() != 0)
				bBox.resy = Double.parseDouble(boundingBox.getAttributeValue(ATT_RESY));
		
			wmslayer.addBoundingBox(bBox);	
		}

	    // Set the Dimension atrribute of the Layer
		List dimensionList = layer.getChildren(TAG_DIMENSION);
		// Each Dimension contributes its name, units and unitSymbol attributes, any of which may
		// be null.
		for(Iterator dimensionListIter = dimensionList.iterator();dimensionListIter.hasNext();)
		{
			Element dimension = (Element)dimensionListIter.next();
			WMSLayerDimension objDimension = new WMSLayerDimension();
			objDimension.setName(dimension.getAttributeValue("name"));
			objDimension.setUnits(dimension.getAttributeValue(TAG_UNITS));
			objDimension.setUnitSymbol(dimension.getAttributeValue(TAG_UNITSYMBOL));
		
			wmslayer.addDimension(objDimension);	
		}

	    // Set the Style atrribute of the Layer
		List styleList = layer.getChildren(TAG_STYLE);
		// Style name, title and abstract come from child element texts and are null when missing.
		for(Iterator styleListIter = styleList.iterator();styleListIter.hasNext();)
		{
			Element style = (Element)styleListIter.next();
			WMSLayerStyle  objStyle = new WMSLayerStyle();
			objStyle.setName(style.getChildText(TAG_NAME));
			objStyle.setTitle(style.getChildText(TAG_TITLE));
			objStyle.setAbstract(style.getChildText(TAG_ABSTRACT));
		
			wmslayer.addStyle(objStyle);	
		}

		// Process the Layer List
		List layers = layer.getChildren(TAG_LAYER);
		// Recursion follows nested Layer elements to any depth, so named descendants are added to
		// the available layers after their ancestors.
		for(Iterator layerListIter = layers.iterator();layerListIter.hasNext();)
		{
			Element childLayer = (Element)layerListIter.next();
			readLayer(childLayer,wmslayer);
		}

	
	}
	
   
    /**
     * Same value as getServerCapabilitiesUrl: the URL given to the constructor, without the added
     * query.
     */
    public URL getServerUrl()
    {
        return getServerCapabilitiesUrl();
    }
    
    public URL getServerCapabilitiesUrl()
    {
        return m_serverCapabilitiesUrl;
    }
    
    /**
     * Null when the capabilities list no GetMap request; otherwise it ends in '?' or '&'.
     */
    public URL getServerMapUrl()
    {
    	return m_serverMapUrl;
    }
    
    public String getVersion()
    {
        return m_version;
    }
    
    /**
     * Overwrites the version read from the capabilities root attribute.
     */
    public void setVersion(String version)
    {
        m_version = version;
    }
    
    public String getName()
    {
        return m_serverName;
    }
    
    public String getTitle()
    {
        return m_serverTitle;
    }
    
    
    
    /** 
     * A list of acceptable exception formats from the server
     * @return A List instance of String format names
     */
    public List getExceptionFormats()
    {
    	// Returns the internal list itself, so changes made by a caller are seen by this server.
    	return m_exceptionFormats;
    }
  
    /**
     * A list of available map layers on the server
     * @return A List instance of WMSLayer Objects
     */
    public List getLayers()
    {
        // Only named layers are included; nested named layers appear in the same flat list, and
        // each can reach its parent through the layer it was built with.
        return m_availableLayers;
    }
    
    /** 
     * A list of supported WMS Request Types from the server
     * @return A List instance of WMSRequestType Objects
     */
    public List getRequestTypes()
    {
    	// Returns the internal list in document order of the Request children.
    	return m_requestTypes;
    }
    
    /** 
     * Returns a string representation of the server:
     * Name, Title, URL, Version.
     * @return The string representation of the WMSServer.
     */
    public String toString(){
    	// Null fields print as "null"; each entry ends with a newline.
    	StringBuffer sb = new StringBuffer();
    	sb.append("ServerName=" + m_serverName +"\n");
    	sb.append("ServerTitle=" + m_serverTitle +"\n");
    	sb.append("serverUrl=" + m_serverCapabilitiesUrl +"\n");
    	sb.append("Version=" + m_version +"\n");
    	return sb.toString();
    }

}
