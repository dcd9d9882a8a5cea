package com.zalberio.wms.server;

import com.zalberio.coordsys.CoordSys;
import com.zalberio.coordsys.CoordSysFactory;
import com.zalberio.coordsys.CoordTransform;
import com.zalberio.dp.Feature;
import com.zalberio.dp.FeatureSet;
import com.zalberio.dp.QueryParams;
import com.zalberio.dp.SearchType;
import com.zalberio.dp.TableInfo;
import com.zalberio.dp.util.TableInfoImpl;
import com.zalberio.graphics.NamedRendition;
import com.zalberio.graphics.Rendition;
import com.zalberio.jndi.namedres.NamedResource;
import com.zalberio.jndi.namedres.NamedResourceContext;
import com.zalberio.jndi.namedres.NamedResourceContextFactory;
import com.zalberio.mapj.AbstractLayer;
import com.zalberio.mapj.AnalysisLayer;
import com.zalberio.mapj.DataLayer;
import com.zalberio.mapj.FeatureLayer;
import com.zalberio.mapj.Layers;
import com.zalberio.mapj.MapJ;
import com.zalberio.theme.OverrideTheme;
import com.zalberio.util.DoublePoint;
import com.zalberio.util.DoubleRect;
import com.zalberio.util.MIPrjFile;
import com.zalberio.util.MIPrjFileFactory;
import com.zalberio.util.ServletInfoWriter;
import com.zalberio.wms.util.SRSNameFactory;
import com.zalberio.wms.util.WMSException;
import com.zalberio.wms.util.WMSFeatureInfoRequestBean;
import com.zalberio.wms.util.WMSLog;
import com.zalberio.wms.util.WMSMapBean;
import com.zalberio.wms.util.WMSMapRequestBean;
import com.zalberio.wms.util.WMSRequestBean;
import com.zalberio.xmlprot.MIXMLWriter;
import com.zalberio.xmlprot.XMLUtils;
import com.zalberio.xmlprot.mxtj.MapCommonElements;
import com.zalberio.xmlprot.mxtj.Rendering;
import com.zalberio.xmlprot.transform.MIXMLTransformException;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.StringTokenizer;

import javax.naming.Binding;
import javax.naming.Context;
import javax.naming.NamingEnumeration;
import javax.naming.NamingException;
import javax.servlet.ServletConfig;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.jdom.Document;
import org.jdom.Element;
import org.jdom.JDOMException;
import org.jdom.input.SAXBuilder;
import org.jdom.output.XMLOutputter;

/**
* This servlet accepts OGC Web Map Service (WMS) requests and returns either
* an image or information concerning
* an entity displayed at a given pixel location. The former corresponds to
* the GetMap operation specified in the WMS specification while the second,
* the GetFeatureInfo operation.
* <P>
* The following initialization parameters are supported:
* </P>
* <P>
* <TABLE border="1">
* <TR><TD>providerURL</TD><TD>this required parameter should point to named resources</TD></TR>
* <TR><TD>epsgOnly</TD><TD>if case does not matter, the value <I>true</I> indicates that distinct<BR>
* SRS's with the same EPSG code should be merged</TD></TR>
* <TR><TD>generateImageUsingRequestedBounds</TD><TD>the value <I>false</I> indicates that, in order to retain<BR>
* the aspect ratio of the requested image, the values of the<BR>
* BBOX parameter are expanded, potentially causing a distortion</TD></TR>
* <TR><TD>layerContextPrefix</TD><TD>the layer context <I>prefix</I> used by the server to filter named layers</TD></TR>
* <TR><TD>styleContextPrefix</TD><TD>the style context <I>prefix</I> used by the server to filter named styles</TD></TR>
* <TR><TD>disableFeatureInfo</TD><TD>this requests that the server not return results from<BR>
* the GetFeatureInfo operation</TD></TR>
* <TR><TD>hostmachinename</TD><TD>this sets the host machine name used in the response<BR>
* to the GetCapabilities request</TD></TR>
* <TR><TD>maxAgeOfCapabilitiesXML</TD><TD>this value, expressed in hours, specifies how long to serve<BR>
* the cached response to the GetCapabilities request</TD></TR>
* <TR><TD>createCapabilitiesXML</TD><TD>if value is true, outputs capabilities.xml<BR>
* which is then used to service the GetCapabilities request</TD></TR>
* <TR><TD>rendering</TD><TD>This value may be "QUALITY" for high quality<BR>
* or "SPEED" for faster rendering at lower quality.</TD></TR>
* <TR><TD>includedoctypecapabilityresponse</TD><TD>The value <I>false</I><BR>
* results in the elimination of the following line in the
* capabilities response</TD></TR>
* </TABLE>
* </P>
* <P>
* <PRE>
* <<CODE>DOCTYPE</CODE> WMT_MS_Capabilities SYSTEM "http://schemas.opengis.net/wms/1.1.1/WMS_MS_Capabilities.dtd"
* [<<CODE>ELEMENT VendorSpecificCapabilities EMPTY</CODE>>]>
* </PRE>
* </P>
* <P>
* When using an external mapping engine for which a feature's geometry cannot be
* queried, the servlet can be told not to request geometry for
* the given layer by placing a resource named <I>GetFeatureInfoGeometry.properties</I>
* at the root of the classpath. Any key whose value is <I>false</I> (case insensitive)
* should match a layer name corresponding
* to a data source for which a geometry is not returned in response to
* the GetFeatureInfo operation.
* </P>
*
*/
public class WMSServlet extends HttpServlet
{
/**
* URL of the named resources repository
*/
private static final String INIT_PARAM_PROVIDER_URL = "providerURL";

/**
* A value (case insensitive) of <I>true</I> indicates
* that distinct SRS's with the same EPSG code
* should be merged
*/
private static final String INIT_PARAM_EPSG_ONLY = "epsgOnly";

/**
* A value (case insensitive) of <I>false</I> indicates
* that the image should not be aligned (in terms
* of coordinates) to the bounding rectangle presented as a parameter in
* a GetMap request
*/
private static final String INIT_PARAM_STRETCH_IMAGE = "generateImageUsingRequestedBounds";

/**
* Indicates context path to strip from named layer
*/
private static final String INIT_PARAM_LAYER_CONTEXT_PREFIX = "layerContextPrefix";

/**
* Indicates context path to strip from named style
*/
private static final String INIT_PARAM_STYLE_CONTEXT_PREFIX = "styleContextPrefix";

/**
* Indicates whether or not the feature info capability is disabled
*/
private static final String INIT_PARAM_DISABLE_FEATURE_INFO = "disableFeatureInfo";

/**
* Indicates host machine name used in generating capabilities XML response
*/
private static final String INIT_PARAM_HOST_MACHINE_NAME = "hostmachinename";

/**
* Indicates how long in hours to use a cached copy of the capabilities XML
*/
private static final String INIT_PARAM_MAX_AGE_CAPABILITIES_XML = "maxAgeOfCapabilitiesXML";

/**
 * Indicates whether the capabilities XML is generated and written to capabilities.xml
 */
private static final String INIT_PARAM_CANRECREATE_CAPABILITIES_XML = "createCapabilitiesXML";

/**
* Indicates rendering speed
*/
private static final String INIT_PARAM_RENDERING = "rendering";

/**
 * The filename to use for the cached capabilities xml file
 */
private static final String CAPABILITIES_FILE_NAME = "capabilities.xml";

/**
 * The filename to use for the service xml file
 */
private static final String SERVICE_FILE_NAME = "service.xml";

/**
 * The include DoctypeCapability response
 */
private static final String INIT_PARAM_INCLUDE_DOCTYPE_CAPABILITY_RESPONSE = "includedoctypecapabilityresponse";

/**
 * Number of milliseconds in an hour
 */
private static final long MILLI_SECS_PER_HOUR = 60 * 60 * 1000L;

/**
* Object used for a GetFeatureInfo operation
*/
private static final QueryParams FEATURE_INFO_QUERY_PARAMS = new QueryParams(
    SearchType.mbr,
    true, // true indicates that geometry is to be returned as part of featureset
    false,
    false,
    false,
    false);

/**
 * Object used for permitting a GetFeatureInfo operation for which
 * geometry does not have to be returned as part of a featureset.
* Some external mapping engines do not return geometry
*/
private static final QueryParams FEATURE_INFO_QUERY_PARAMS_NO_GEOMETRY = new QueryParams(
    SearchType.mbr,
    false,
    false,
    false,
    false,
    false);

/**
* Used instead of passing around PRJ file names and parsing for CoordSys instances
* as needed
*/
private static final MIPrjFile PRJ_FILE = MIPrjFileFactory.createMIPrjFile(true);

/**
* The character encoding for XML documents
*/
private static final String XML_ENCODING = XMLUtils.getXmlEncoding();

private static final String VENDOR_CAPABILITIES_ELEMENT = "<!ELEMENT VendorSpecificCapabilities EMPTY>";

private static final String RESOURCE_TYPE_LAYER = "MapDefinitionLayer";

/**
* Value of {@link #INIT_PARAM_PROVIDER_URL servlet initialization parameter}
*/
private String m_providerURL = null;

/**
* <code>true</code> indicates that there will be no duplicate SRS's
* with the same EPSG reference;<br>
* gets its value from the {@link #INIT_PARAM_EPSG_ONLY servlet initialization parameter}
*/
private boolean m_epsgOnly = false;

/**
* <code>false</code> indicates that the requested image may not be aligned
* to the requested coordinate bounds (requested image dimensions are retained);<br>
* gets its value from the {@link #INIT_PARAM_STRETCH_IMAGE servlet initialization parameter}
*/
private boolean m_bImageMatchesRequestedBounds = true;

/**
* String designating path to be discarded from request {@link Layers}
*/
private String m_layerContextPrefix = "";

/**
* String designating path to be discarded from requested named styles
*/
private String m_styleContextPrefix = "";

/**
 * include Doctype Capability Response
 */
private String m_includeDoctypeCapabilityResponse = "true";

/**
 * true if DoctypeCapability Response/dtd is included else false
 */
private boolean m_bIncludeDoctypeCapabilityResponse = true;

/**
* true if feature info capability is disabled
*/
private boolean m_disableFeatureInfo = false;

/**
 * the rendering
 */
private Rendering m_rendering = Rendering.DEFAULT;

/**
 * the max age of capabilities xml
 */
private double m_maxAgeCapabilitiesXML;

/**
 * the Inet Address to be used in capabilities xml
 */
private String m_inetAddress = null;

/**
 * The File object of the cached capabilities response
 */
private File m_capabilitiesFile;

/**
 * The File object to use for the service xml
 */
private File m_serviceFile;

/**
 * The cached capabilities xml
 */
private byte[] m_cachedCapabilitiesResponse;

/**
 * The time at which the cached capabilities response was created
 */
private long m_capabilitiesLastGenerated;

/**
 * boolean value to determine if the capabilities.xml file
 * should be recreated
 */
private boolean m_bcreateCapabilitiesXML = false;

/**
* Classpath resource naming the layers for which no geometry is requested
* in a GetFeatureInfo operation
*/
private static final String GET_FEATURE_INFO_GEOMETRY_PROPERTIES_FILE = "GetFeatureInfoGeometry.properties";
private Properties m_getFeatureInfoGeometryProperties = null;

/**
 * Initializes the servlet and sets the WMS specific instance variable values
 */
public void init(ServletConfig sc) throws ServletException
{
    super.init(sc);

    m_providerURL = sc.getInitParameter(INIT_PARAM_PROVIDER_URL);
    if (m_providerURL == null)
    {
        throw new ServletException("MISSING INIT PARAM: " + INIT_PARAM_PROVIDER_URL);
    }

    m_epsgOnly = "true".equalsIgnoreCase(sc.getInitParameter(INIT_PARAM_EPSG_ONLY));

    String s = sc.getInitParameter(INIT_PARAM_STRETCH_IMAGE);
    m_bImageMatchesRequestedBounds = (s == null||"true".equalsIgnoreCase(s));

    m_layerContextPrefix = sc.getInitParameter(INIT_PARAM_LAYER_CONTEXT_PREFIX);
    if (m_layerContextPrefix == null)
    {
        m_layerContextPrefix = "";
    }

    m_styleContextPrefix = sc.getInitParameter(INIT_PARAM_STYLE_CONTEXT_PREFIX);
    if (m_styleContextPrefix == null)
    {
        m_styleContextPrefix = "";
    }

    m_includeDoctypeCapabilityResponse = sc.getInitParameter(INIT_PARAM_INCLUDE_DOCTYPE_CAPABILITY_RESPONSE);
    if(m_includeDoctypeCapabilityResponse != null && m_includeDoctypeCapabilityResponse.equals("false"))
    {
      m_bIncludeDoctypeCapabilityResponse = false;
    }

    s = sc.getInitParameter(INIT_PARAM_RENDERING);
    if("QUALITY".equalsIgnoreCase(s))
    {
       m_rendering = Rendering.QUALITY;
    }
    else if("SPEED".equalsIgnoreCase(s))
    {
       m_rendering = Rendering.SPEED;
    }

    m_disableFeatureInfo = "true".equalsIgnoreCase(sc.getInitParameter(INIT_PARAM_DISABLE_FEATURE_INFO));

    m_inetAddress = sc.getInitParameter(INIT_PARAM_HOST_MACHINE_NAME);
    if(m_inetAddress == null) //try retrieving from the local host
    {
       try
       {
          m_inetAddress = InetAddress.getLocalHost().getHostAddress();
       }
       catch(UnknownHostException uhe)
       {
          m_inetAddress = null; //no host name is output then
       }
    }

    //get the max age servlet init param
    try
    {
       String maxAge = sc.getInitParameter(INIT_PARAM_MAX_AGE_CAPABILITIES_XML);
       if(maxAge != null)
          m_maxAgeCapabilitiesXML = Double.parseDouble(maxAge);
    }
    catch(NumberFormatException nfe)
    {
       m_maxAgeCapabilitiesXML = -1;
    }

    try
    {
        String sCreateXML = sc.getInitParameter(INIT_PARAM_CANRECREATE_CAPABILITIES_XML);
        if(sCreateXML != null)
            m_bcreateCapabilitiesXML = (new Boolean(sCreateXML)).booleanValue();
    }
    catch(Exception e)
    {
    }
    
    String path = getServletContext().getRealPath("/WEB-INF/");

    m_capabilitiesFile = new File(path,CAPABILITIES_FILE_NAME);
    //next get the service.xml file to be used during the initialization process
    //this file is optional -- a precanned response is used if the file isn't available
    m_serviceFile = new File(path,SERVICE_FILE_NAME);

    m_capabilitiesLastGenerated = m_capabilitiesFile.lastModified();
    // The stored time is set from the file before the validity check, so a file read here is not
    // reread on the first GetCapabilities unless it changes. If the file is missing or too old,
    // the cache stays null and is built lazily on the first request.
    m_cachedCapabilitiesResponse = createCachedResponse(isCachedCapabilitiesFileValid());

    // The properties resource is optional; a missing resource or a load failure leaves the map
    // null, so every layer is then queried with geometry.
    InputStream ins = WMSServlet.class.getResourceAsStream("/" + GET_FEATURE_INFO_GEOMETRY_PROPERTIES_FILE);
    if (ins != null)
    {
        m_getFeatureInfoGeometryProperties = new Properties();
        try
        {
            m_getFeatureInfoGeometryProperties.load(new BufferedInputStream(ins));
        }
        catch (IOException e)
        {
            m_getFeatureInfoGeometryProperties = null;
        }
        finally
        {
            try{ins.close();}catch(IOException e){}
        }
    }
}

private byte[] createCachedResponse(boolean checkCapabilitiesFile)
{
    byte[] b = null;
    // When the file is absent, invalid or unreadable, this returns null, and the next
    // GetCapabilities builds the response.
    if (checkCapabilitiesFile) // valid cached response file
    {
        SAXBuilder builder = XMLUtils.createSAXBuilder(false);
        ByteArrayOutputStream outs = null;
        try
        {
            Document doc = builder.build(m_capabilitiesFile);
            // The internal subset is set again after parsing so that a served document with a
            // doctype always declares the VendorSpecificCapabilities element.
            if(doc.getDocType()!=null)
                doc.getDocType().setInternalSubset(VENDOR_CAPABILITIES_ELEMENT);
            outs = new ByteArrayOutputStream(8000); // 8K
            XMLUtils.output(doc, outs, XML_ENCODING, true);
            b = outs.toByteArray();
        }
        catch (IOException e)
        {
            WMSLog.getLog().error(e);
        }
        catch(JDOMException je)
        {
            WMSLog.getLog().error(je);
        }
        finally
        {
            if (outs != null)
                try
                {
                    outs.close();
                }
            catch (IOException e){}
        }
    }
    return b;
}

/**
* Processes a HTTP GET request.
*<P>
* Valid requests, which must be included as parameter values of the request
* keyword "request",
* are GetMap, GetFeatureInfo, and GetCapabilities.
* A request carrying the "debug" parameter returns an HTML status page instead.
*/
public void doGet(HttpServletRequest request, HttpServletResponse response) throws ServletException
{
    // The encoding must be set before any parameter is read, or the container decodes the query
    // string with its own default.
    if (request.getCharacterEncoding() == null)
    {
      try
      {
          request.setCharacterEncoding(XML_ENCODING);
      }
      catch (UnsupportedEncodingException e){}
    }

    if (WMSLog.getLog().isDebugEnabled())
    {
        WMSLog.getLog().debug(request.getQueryString());
    }
    try
    {
        if (request.getParameter("debug") == null)
        {
            // A request whose type is not one of the three handled names falls through and
            // produces an empty response.
            WMSRequestBean requestBean = WMSServletRequestFactory.build(request);
            String requestType = requestBean.getRequestType();
            if (requestType.equals("GetMap"))
                processMapRequest(requestBean.getMapRequestBean(), response);
            else if(requestType.equals("GetFeatureInfo"))
            {
                if(!m_disableFeatureInfo)
                {
                    processFeatureInfoRequest(requestBean.getFeatureInfoRequestBean(), response);
                }
                else
                    throw new WMSException("Layer is not queryable.", "LayerNotQueryable");
            }
            else if(requestType.equals("GetCapabilities"))
            {
                 processCapabilitiesRequest(request, response);
            }
        }
        else
            sendDebugResponse(response);
    }
    catch (WMSException ase)
    {
        WMSLog.getLog().error("Error processing request",ase);
        WMSExceptionWriter ew = new WMSExceptionWriter(request, response);
        try
        {
            ew.sendError(ase);
        }
        catch (Throwable e)
        {
            // A ServletException is raised only when the exception report itself cannot be
            // written; otherwise the client receives the formatted WMS error.
            throw new ServletException("Error processing request", ase);
        }
    }
    catch (Throwable e) // any other error
    {
        WMSLog.getLog().error("Error processing request",e);
        WMSExceptionWriter ew = new WMSExceptionWriter(request, response);
        try
        {
            ew.sendError(e);
        }
        catch (Throwable oops)
        {
            throw new ServletException("Error processing request",e);
        }
    }
}

private void processMapRequest(WMSMapRequestBean mapRequest, HttpServletResponse response) throws NamingException, IOException, WMSException, Exception
{
    String[] allowedMIME = MapRenderer.getSupportedMIMETypes();
    boolean bFoundMime = false;
    // The FORMAT is matched exactly, including case, against the renderer's list. The same list is
    // advertised in the capabilities response, so the two stay consistent.
    for(int i=0, allowedMimeLength=allowedMIME.length; i<allowedMimeLength && !bFoundMime; i++)
    {
         bFoundMime = allowedMIME[i].equals(mapRequest.getMIMEType());
    }
    if(!bFoundMime)
        throw new WMSException("Unsupported FORMAT: " + mapRequest.getMIMEType(), "InvalidFormat");

    MapJ map = new MapJ();

    // set the coordsys parms
    WMSMapBean mapBean = mapRequest.getMapBean();
    CoordSys coordSys = CoordSysFactory.createCoordSys(mapBean.getSrs());
    if (coordSys == null)
    {
        throw new WMSException("SRS name not supported: " + mapBean.getSrs(), "InvalidSRS");
    }
    map.setDisplayCoordSys(coordSys);
    map.setNumericCoordSys(coordSys);
    map.setDeviceBounds(new DoubleRect(0,0,mapBean.getWidth(), mapBean.getHeight()));
    DoubleRect requestBounds = mapBean.getBounds();
    map.setBounds(requestBounds);

    // Create layers from named layers.
    List layers = mapBean.getLayerList();
    List styles = mapRequest.getStyleList();

    // WMS order of layers is from first (display-wise the bottom) to last (the top)
    // (the last declared layer is the first one added to a MapJ object).
    for (int i = layers.size() - 1; i >= 0; i--)
    {
        // layer must exist on server
        AbstractLayer layer = null;
        try
        {
           layer = map.getLayers().addNamedLayer(m_providerURL, null, m_layerContextPrefix+layers.get(i));
        }
        catch(Throwable e)
        {
            throw new WMSException("Layer (" + layers.get(i) + ") not defined.", "LayerNotDefined");
        }

        // may override style
        if (layer instanceof FeatureLayer && !styles.isEmpty())
        {
            // Styles are matched to layers by position. A non-empty style list is read at the same
            // index as each layer, and a null or empty entry keeps the layer's own rendition.
            String styleContext = styles.get(i) == null||((String)styles.get(i)).length()==0
                                   ?null:(String)styles.get(i);

            if(styleContext != null)
            {
               // The configured prefix is prepended only for the lookup. Error messages report the
               // name the client sent.
               styleContext = m_styleContextPrefix + styleContext;
               NamedRendition nrn = new NamedRendition(m_providerURL, styleContext);
               //do quick check to see if style exists
               try
               {
                  // Reading one rendition value forces the named style to resolve, so a missing
                  // style fails here as StyleNotDefined instead of during rendering.
                  nrn.getValue(Rendition.STROKE);//throws Throwable
               }
               catch(Throwable t)
               {
                  throw new WMSException("Style (" + styles.get(i) + ") not defined.", "StyleNotDefined");
               }
               //no exception thrown -- use the style
               ((FeatureLayer)layer).getThemeList().add(new OverrideTheme(nrn, styleContext));
            }
        }
    }

    DoubleRect requestBoundsForMapRender = null;
    // Bounds are passed to the renderer only when the image must match them. Otherwise null lets
    // the renderer expand the bounds to keep the requested aspect ratio.
    if(m_bImageMatchesRequestedBounds)
    {
        //send in the requested bounds only when the image has to match them
        requestBoundsForMapRender = requestBounds;
    }
    byte[] b = MapRenderer.render(null, null, map, mapRequest.getBGColor(), mapRequest.getMIMEType(), mapRequest.getTransparency(),
       null, m_bImageMatchesRequestedBounds, requestBoundsForMapRender, m_rendering);
    response.setContentType(mapRequest.getMIMEType());
    OutputStream outs = null;
    try
    {
       outs = response.getOutputStream();
       outs.write(b);
    }
    finally
    {
        if (outs != null)
        {
           try
           {
               outs.flush();
               outs.close();
           }
           catch (IOException e)
           {}
           finally
           {
              outs = null;
           }
        }
    }
}

private void processFeatureInfoRequest(WMSFeatureInfoRequestBean fiRequest, HttpServletResponse response) throws NamingException, IOException, WMSException, Exception
{
    // set the coordsys parms
    WMSMapBean mapBean = fiRequest.getMapBean();
    CoordSys coordSys = CoordSysFactory.createCoordSys(mapBean.getSrs());
    if (coordSys == null)
    {
        throw new WMSException("SRS name not supported: " + mapBean.getSrs(), "InvalidSRS");
    }
    //construct the screen CoordSys given the request envelope
    //this is so that the screen coords of the query point may be transformed
    //to the actual map coordsys

    DoubleRect deviceBounds = new DoubleRect(0, 0, mapBean.getWidth(), mapBean.getHeight());
    // The screen system maps pixel positions inside the requested width and height onto the
    // request bounds. Its two flags follow the bounds-stretching setting so that pixels map the
    // same way GetMap drew them.
    CoordSys screenCoordSys = new CoordSys(coordSys, mapBean.getBounds(), deviceBounds, 4, !m_bImageMatchesRequestedBounds, !m_bImageMatchesRequestedBounds, deviceBounds.center().y, 1);
    DoublePoint queryPoint = fiRequest.getQueryPoint();

    // This converts the query pixel into coordinates of the requested SRS before the layers are
    // searched.
    new CoordTransform(screenCoordSys, coordSys).forward(queryPoint);
    MapJ map = new MapJ();
    map.setDisplayCoordSys(coordSys);
    map.setNumericCoordSys(coordSys);
    map.setDeviceBounds(new DoubleRect(0,0,mapBean.getWidth(), mapBean.getHeight()));
    map.setBounds(mapBean.getBounds());

    // Create layers from named layers.
    List layers = mapBean.getLayerList();
    List queryLayers = fiRequest.getLayerList();
    List actualQueryLayers = new LinkedList();
    List actualQueryLayerNames = new LinkedList();
    List actualQueryLayersParams = new LinkedList();
    for (int i = layers.size() - 1; i >= 0; i--)
    {
        // layer must exist on server
        String layerName = (String)layers.get(i);
        // Unlike GetMap, an undefined layer or one that is not a FeatureLayer here fails with a
        // general error rather than LayerNotDefined.
        FeatureLayer layer = (FeatureLayer)map.getLayers().addNamedLayer(m_providerURL, null, m_layerContextPrefix+layerName);
        // Only layers named in both LAYERS and QUERY_LAYERS are searched. The collected lists stay
        // index-aligned and follow the reversed LAYERS order, not the QUERY_LAYERS order.
        if(queryLayers.contains(layerName))
        {
            actualQueryLayers.add(layer);
            actualQueryLayerNames.add(layerName);
            QueryParams queryParams = FEATURE_INFO_QUERY_PARAMS;
            if(m_getFeatureInfoGeometryProperties != null)
            {
                String geom = (String)m_getFeatureInfoGeometryProperties.get(layerName);
                // Geometry is skipped only when the layer's key in
                // GetFeatureInfoGeometry.properties reads "false", ignoring case. Any other value,
                // or no key, keeps geometry.
                if(geom != null && "false".equalsIgnoreCase(geom))
                {
                    queryParams = FEATURE_INFO_QUERY_PARAMS_NO_GEOMETRY;
                }
            }
            actualQueryLayersParams.add(queryParams);
        }
    }

    // search over the point
    FeatureSet fs = null;
    int fc = fiRequest.getFeatureCount();
    Element rootElem = new Element("AnnFeatureSetList");
    // queryLayers specifies only those layers that the client wants be included
    // in the response
    int qContextListSize = actualQueryLayers.size();
    // The loop stops once the feature count reaches exactly 0. A negative count never reaches 0,
    // so every query layer is searched, but no features are added.
    for (int i = 0; i < qContextListSize && fc != 0; i++)
    {
        FeatureLayer layer = (FeatureLayer)actualQueryLayers.get(i);
        //
        //next the layer name: note that the actual data set name need not correspond to that
        //of the named layer, so the requested layer name is used
        String featureSetName = (String)actualQueryLayerNames.get(i);
        //
        // The TableInfoImpl copy constructor is used so that the name
        // used to output AnnFeatureSetList can be overridden
        //
        TableInfoImpl ti = new TableInfoImpl(layer.getTableInfo());
        ti.setName(featureSetName);
           //now create column name list
        List columnNames = new ArrayList();
        for (int j = 0, colCount = ti.getColumnCount(); j < colCount; j++)
        {
            columnNames.add(ti.getColumnName(j));
        }
        try
        {
           fs = layer.searchAtPoint(columnNames, queryPoint, (QueryParams)actualQueryLayersParams.get(i));
           // Any failure here, including a failure converting a feature, is reported to the client
           // as LayerNotQueryable. The finally block still disposes the set.
           fc = addFeatureSet(ti, fs, rootElem, fc);
        }
        catch(Throwable th)
        {
            throw new WMSException("Layer (" + layer.getName() + ") is not queryable.", "LayerNotQueryable");
        }
        finally
        {
           // The set is cleared after each layer so the finally block never disposes a previous
           // layer's set twice.
           if(fs != null)
              fs.dispose();
           fs = null;
        }
    }
    response.setContentType(fiRequest.getMIMEType());
   OutputStream outs = null;
   try
   {
       outs = new BufferedOutputStream(response.getOutputStream());
       XMLUtils.output(rootElem, outs, false);
   }
   finally
   {
        if (outs != null)
        {
            try
            {
                outs.flush();
                outs.close();
            }
            catch (IOException e){}
            finally
            {
                outs = null;
            }
        }
    }
}

/**
 * Adds the feature set's features to the passed in <code>root</code> element
 * @param ti the table info of the feature set
 * @param fs the feature set to read
 * @param root the element receiving the AnnFeatureSet element
 * @param featuresLeft the maximum number of features still to add
 * @return the number of features still allowed after this feature set
 * @throws Exception if the features cannot be read or converted
 */
private static int addFeatureSet(TableInfo ti,
                                  FeatureSet fs,
                                  Element root,
                                  int featuresLeft) throws Exception
{
    Element fsElem = new Element("AnnFeatureSet");
    //create the TableInfo element
    MapCommonElements.createAnnotationTableInfo(ti, fsElem);
    Feature f;
    //get the features in the FeatureSet
    while((f = fs.getNextFeature()) != null && featuresLeft > 0)
    {
        fsElem.addContent(MapCommonElements.createAnnotationFeature(f, ti.getCoordSys()));
        featuresLeft--;
    }
    root.addContent(fsElem);
    // For example, with 3 features allowed and a set holding 5, three are added and 0 is returned.
    // With 3 allowed and a set holding 2, both are added and 1 is returned.
    return featuresLeft;
}

private void processCapabilitiesRequest(HttpServletRequest request, HttpServletResponse response) throws NamingException, IOException, JDOMException
{
    // The cache fields are shared by all request threads, so the check and the rebuild run under
    // the servlet's lock. The response bytes are written outside the lock.
    synchronized(this)
    {
       // When capabilities.xml exists and regeneration is off, the response comes from the file,
       // if it can be read, and is reloaded only when its modification time changes. Otherwise
       // the response is built from the named resources and rebuilt once its age limit passes.
       boolean fromFile = m_capabilitiesFile.exists() && m_bcreateCapabilitiesXML == false;
       if(fromFile)
       {
           if(m_cachedCapabilitiesResponse == null)
           {
                 m_cachedCapabilitiesResponse = createCachedResponse(true);
           }
           else if(m_capabilitiesLastGenerated != m_capabilitiesFile.lastModified())
           {
               //capabilities.xml has been updated recreate cached response from file
               m_cachedCapabilitiesResponse = createCachedResponse(true);
               // The stored time must track the file's own timestamp; the branch above compares
               // against it for equality to detect edits.
               m_capabilitiesLastGenerated = m_capabilitiesFile.lastModified();
           }
       }
       // A capabilities.xml that cannot be read leaves no response, which is then built as
       // without the file.
       if(m_cachedCapabilitiesResponse == null || (!fromFile && !isCacheResponseValid()))
       {
          // The host, port and URI of the first request that triggers a rebuild go into every
          // OnlineResource. Later requests receive those values until the next rebuild.
          m_cachedCapabilitiesResponse = createCachedResponse(request.getScheme(), request.getRequestURI(),
             request.getServerName(), request.getServerPort());
       }

       //else m_cachedCapabilitiesResponse is still valid
    }

    OutputStream os = null;
    try
    {
       response.setContentType("application/vnd.ogc.wms_xml");
       os = response.getOutputStream();
       os.write(m_cachedCapabilitiesResponse);
       os.flush();
       if(os != null)
          os.close();
    }
    finally
    {
       os = null;
    }
}


/**
* Creates the capabilities xml response
*
* @throws IOException if an error occurs when acquiring a list of layers from the provider
* @throws JDOMException if an error occurs while parsing the xml
* @throws NamingException if an error occurs while reading the named resources
*
*/
private synchronized byte[] createCachedResponse(String scheme,
                                            String uri,
                                            String serverName,
                                            int serverPort) throws NamingException, IOException, JDOMException
{
    // prepare the document element and DTD before serializing
    MIXMLWriter cxw = null;
    NamedResourceFetcher listFetcher = new NamedResourceFetcher(m_providerURL);
    LayerHolder holder = new LayerHolder(listFetcher.getNamedLayers(), m_providerURL);

    StringBuffer tempBuf = new StringBuffer(30);
    tempBuf.append(scheme);
    tempBuf.append("://");
    if(m_inetAddress != null)
    {
       tempBuf.append(m_inetAddress);
    }
    else
    {
       tempBuf.append(serverName);
    }
    tempBuf.append(':');
    tempBuf.append(serverPort);
    tempBuf.append(uri);

    // setup required XLink attributes in one place
    Map xLinkAttributes = new HashMap(3);
    xLinkAttributes.put("xmlns:xlink", "http://www.w3.org/1999/xlink");
    xLinkAttributes.put("xlink:type", "simple");
    // The trailing '?' lets clients append request parameters directly to the advertised address.
    xLinkAttributes.put("xlink:href", tempBuf.toString() + '?');

    // check for the service.xml file
    Element serviceElem = null;
    if (m_serviceFile != null)
    {
        if (m_serviceFile.exists())
        {
            //parse the service.xml file
            Document serviceDoc = XMLUtils.createSAXBuilder(false).build(m_serviceFile);
            serviceElem = serviceDoc.getRootElement();
            //crude, but quick check to ensure the correct document was read in
            if(!serviceElem.getName().equals("Service"))
            {
               serviceElem = null;
               throw new RuntimeException("Invalid service.xml document");
            }
        }
    }

    ByteArrayOutputStream outs = new ByteArrayOutputStream(16000);

    cxw = new MIXMLWriter(outs);
    Map wmtAttribs = new HashMap();
    wmtAttribs.put("version", "1.1.1");
    // The doctype is written only when includedoctypecapabilityresponse is not exactly "false";
    // the comparison in init is case sensitive.
    if(m_bIncludeDoctypeCapabilityResponse)
    {
      cxw.writeDocType("WMT_MS_Capabilities",
                     "http://schemas.opengis.net/wms/1.1.1/WMS_MS_Capabilities.dtd",
                     VENDOR_CAPABILITIES_ELEMENT);
    }
    cxw.openElement("WMT_MS_Capabilities", wmtAttribs);
    if(serviceElem != null)
    {
       cxw.freeText(XMLUtils.outputString(serviceElem));
    }
    else //use canned response
    {
        cxw.openElement("Service");
        cxw.element("Name", "OGC:WMS");
        cxw.element("Title", "Contoso Contoso Mapping Ltd. Map Server");
        cxw.emptyElement("OnlineResource", xLinkAttributes);
        cxw.closeElement("Service");
    }

    cxw.openElement("Capability");
    cxw.openElement("Request");

    cxw.openElement("GetCapabilities");
    cxw.element("Format", "application/vnd.ogc.wms_xml");
    cxw.openElement("DCPType");
    cxw.openElement("HTTP");
    cxw.openElement("Get");
    cxw.emptyElement("OnlineResource", xLinkAttributes);
    cxw.closeElement("Get");
    cxw.closeElement("HTTP");
    cxw.closeElement("DCPType");
    cxw.closeElement("GetCapabilities");

    cxw.openElement("GetMap");
    //extract the MIME types from MapRenderer class
    String[] mimeTypes = MapRenderer.getSupportedMIMETypes();
    for(int i=0, mimeTypesLength=mimeTypes.length;i<mimeTypesLength;i++)
    {
      cxw.element("Format", mimeTypes[i]);
    }
    cxw.openElement("DCPType");
    cxw.openElement("HTTP");
    cxw.openElement("Get");
    cxw.emptyElement("OnlineResource", xLinkAttributes);
    cxw.closeElement("Get");
    cxw.closeElement("HTTP");
    cxw.closeElement("DCPType");
    cxw.closeElement("GetMap");

    if(!m_disableFeatureInfo)
    {
        cxw.openElement("GetFeatureInfo");
        cxw.element("Format", "text/xml");
        cxw.openElement("DCPType");
        cxw.openElement("HTTP");
        cxw.openElement("Get");
        cxw.emptyElement("OnlineResource", xLinkAttributes);
        cxw.closeElement("Get");
        cxw.closeElement("HTTP");
        cxw.closeElement("DCPType");
        cxw.closeElement("GetFeatureInfo");
    }

    cxw.closeElement("Request");

    cxw.openElement("Exception");
    cxw.element("Format", "application/vnd.ogc.se_xml");
    cxw.element("Format", "application/vnd.ogc.se_inimage");
    cxw.element("Format", "application/vnd.ogc.se_blank");
    cxw.closeElement("Exception");

    cxw.openElement("Layer");

    cxw.element("Title", "Contoso Mapping Ltd. Map Server");
    cxw.emptyElement("SRS");
    //the default layer is the parent layer in which the named layers fit
    Map heirarchyAttribs = new HashMap(4);
    heirarchyAttribs.put("minx", "-180");
    heirarchyAttribs.put("miny", "-90");
    heirarchyAttribs.put("maxx", "180");
    heirarchyAttribs.put("maxy", "90");
    cxw.emptyElement("LatLonBoundingBox", heirarchyAttribs);

    //output the available context styles
    List namedStyles = listFetcher.getNamedStyles();
    for(Iterator i = namedStyles.iterator(); i.hasNext();)
    {
        String availableNamedStyle = (String)i.next();
        // Only styles under the configured prefix are listed, with the prefix removed from the
        // advertised name. With an empty prefix every named style is listed.
        if(availableNamedStyle.startsWith(m_styleContextPrefix))
        {
            cxw.openElement("Style");
            cxw.element("Name", availableNamedStyle.substring(m_styleContextPrefix.length()));
            //provide descriptions of the available styles
            //using forward slash character "/" to indicate directories, find the last forward slash
            int slashIdx = availableNamedStyle.lastIndexOf('/');
            if(slashIdx == -1)
            {
               //none was found
               cxw.element("Title", availableNamedStyle);
            }
            else
            {
                //here's where the special handling of fonts comes in play:
                //if there are multiple forward slashes, then the string visible after the last
                //one is unintelligible... need to try to give something meaningful back
                int fontsIdx = availableNamedStyle.indexOf("fonts");
                if(fontsIdx > -1)
                {
                   // The text after "fonts/" (6 characters) is taken. For example, "a/fonts/Map
                   // Symbols" yields "Map Symbols".
                   String mightBeFontStr = availableNamedStyle.substring(fontsIdx + "fonts/".length());
                   StringTokenizer st = new StringTokenizer(mightBeFontStr);
                   // Tokens are split on whitespace. An empty remainder makes nextToken throw,
                   // which aborts building the response.
                   if(st.nextToken().equals("Map"))
                   {
                       String fontNodeName = st.nextToken();
                       //make the handling of MapInfo Symbols and MapInfo StreetPro fonts more readable
                       if(fontNodeName.indexOf("Symbols") > -1 || fontNodeName.indexOf("StreetPro") > -1)
                       {
                            //just cram everything to the right of "fonts/"
                          mightBeFontStr = "MapInfo " + mightBeFontStr;
                       }
                       else
                       {
                              //remove "Map" from the beginning of string, and prepend
                              //"MapInfo " for readability
                             mightBeFontStr = "MapInfo " + mightBeFontStr.substring(4);
                       }
                   }
                   //else leave mightBeFontStr non-modified
                   cxw.element("Title", mightBeFontStr);
                }
                else
                {
                    //just extract the string to the right of the forward slash
                    cxw.element("Title", availableNamedStyle.substring(slashIdx + 1));
                }
          }
        cxw.closeElement("Style");
      }
    }

    // Each group is emitted only when LayerHolder loaded at least one layer of that kind, so
    // failed layer loads can remove a whole group.
    if(holder.hasFeatureLayers() || holder.hasRasterLayers() || holder.hasAnalysisLayers())
    {
        //now construct the hierarchy
        Context ctxIn = NamedResourceContextFactory.createInitialContext(m_providerURL);
        LayerComposer lc = new LayerComposer(holder);
        if(holder.hasFeatureLayers())
           cxw.freeText(lc.getFeatureLayersXML(ctxIn));
        if(holder.hasRasterLayers())
           cxw.freeText(lc.getRasterLayersXML(ctxIn));
        if(holder.hasAnalysisLayers())
           cxw.freeText(lc.getAnalysisLayersXML(ctxIn));
    }

    cxw.closeElement("Layer");

  cxw.closeElement("Capability");

  cxw.closeElement("WMT_MS_Capabilities");
  try
  {
     cxw.close();
  }
  catch (IOException e)
  {
     WMSLog.getLog().error(e);
  }
  catch (MIXMLTransformException e)
  {
     WMSLog.getLog().error(e);
  }

  // The compact writer output is reparsed and written again in indented form. A document the
  // writer produced badly fails here with a JDOMException.
  byte[] fileAsBytes = makeResponseHumanReadable(outs.toByteArray());
  //out to disk the newly created response if so configured
  try
  {
     if(m_bcreateCapabilitiesXML == true)
     {
        // The file is written only when createCapabilitiesXML is true. A write failure is logged
        // and the in-memory response is still served.
        outputCachedResponseToFile(fileAsBytes);
     }
  }
  catch (IOException e)
  {
     WMSLog.getLog().error(e);
  }
  return fileAsBytes;
}

/**
 * Uses a JDOM document builder instance to create a "pretty printed" version of
 * the capabilities xml file
 * @param fileAsBytes the capabilities xml
 * @return the formatted capabilities xml
 * @throws IOException if the xml cannot be read or written
 * @throws JDOMException if the xml cannot be parsed
 */
private byte[] makeResponseHumanReadable(byte[] fileAsBytes) throws IOException, JDOMException
{
   InputStream ins = null;
   ByteArrayOutputStream cachedCopyOut = null;
   Document capabilitiesDoc = null;
   try
   {
        ins = new ByteArrayInputStream(fileAsBytes);
        SAXBuilder sb = XMLUtils.createSAXBuilder(false);
        capabilitiesDoc = sb.build(ins);
        // The same internal subset is reapplied here as for responses read from disk, so generated
        // and cached documents carry the same doctype.
        if(capabilitiesDoc.getDocType() != null)
            capabilitiesDoc.getDocType().setInternalSubset(VENDOR_CAPABILITIES_ELEMENT);
   }
   finally
   {
      if(ins != null)
      {
         try{ins.close();}catch(IOException ioe){}
         ins = null;
      }
   }
   try
   {
      // The formatted output is at least as large as the compact input in most cases, so the input
      // length is a reasonable starting buffer size.
      cachedCopyOut = new ByteArrayOutputStream(fileAsBytes.length);
      XMLUtils.output(capabilitiesDoc, cachedCopyOut, XML_ENCODING, true);
      return cachedCopyOut.toByteArray();
    }
   finally
   {
      if(cachedCopyOut != null)
      {
          try{cachedCopyOut.close();}catch(IOException ioe){}
          cachedCopyOut = null;
      }
   }
}

/**
* Outputs the data stored in the passed byte array to a file.
* This file is used as a cache for the server's capabilities.xml response.
* No file locking is done.
*
* @param b the capabilities xml to write
*/
private void outputCachedResponseToFile(byte[] b) throws IOException
{
   // the WEB-INF directory may be read only, in which case only an error is logged
   if(!m_capabilitiesFile.exists() || m_capabilitiesFile.canWrite())
   {
       BufferedOutputStream bos = null;
       try
       {
          bos = new BufferedOutputStream(new FileOutputStream(m_capabilitiesFile));
          bos.write(b);
          bos.flush();
          //set update time
          m_capabilitiesLastGenerated = System.currentTimeMillis();
       }
       finally
       {
            if(bos != null)
            {
                try{bos.close();}catch(IOException ioe){}
                bos = null;
            }
        }
    }
    else
    {
        WMSLog.getLog().error("Unable to create " + m_capabilitiesFile.getAbsolutePath() + " write access denied");
    }
}

/**
* Sends a simple HTML response that is useful within a browser
* @param response - the servlet response
*/
private void sendDebugResponse(HttpServletResponse response) throws IOException
{
    ServletInfoWriter siw = new ServletInfoWriter(response, "Web Mapping Service Status");
    siw.writeCommon("Web Mapping Service", "1.1.1", getServletContext());
    siw.startSpecificInfo();
    ServletConfig sc = getServletConfig();
    ServletInfoWriter.HTMLTable t = new ServletInfoWriter.HTMLTable("Initialization Parameters",
                                                new String[]{"Name", "Value"});
    t.addRow(new String[]{INIT_PARAM_PROVIDER_URL, sc.getInitParameter(INIT_PARAM_PROVIDER_URL)});
    t.addRow(new String[]{INIT_PARAM_EPSG_ONLY, sc.getInitParameter(INIT_PARAM_EPSG_ONLY)});
    t.addRow(new String[]{INIT_PARAM_STRETCH_IMAGE, sc.getInitParameter(INIT_PARAM_STRETCH_IMAGE)});
    t.addRow(new String[]{INIT_PARAM_LAYER_CONTEXT_PREFIX, sc.getInitParameter(INIT_PARAM_LAYER_CONTEXT_PREFIX)});
    t.addRow(new String[]{INIT_PARAM_STYLE_CONTEXT_PREFIX, sc.getInitParameter(INIT_PARAM_STYLE_CONTEXT_PREFIX)});
    t.addRow(new String[]{INIT_PARAM_DISABLE_FEATURE_INFO, sc.getInitParameter(INIT_PARAM_DISABLE_FEATURE_INFO)});
    t.addRow(new String[]{INIT_PARAM_MAX_AGE_CAPABILITIES_XML, sc.getInitParameter(INIT_PARAM_MAX_AGE_CAPABILITIES_XML)});
    t.addRow(new String[]{INIT_PARAM_RENDERING, sc.getInitParameter(INIT_PARAM_RENDERING)});
    //no need to output debug activation parameter
    siw.writeTable(t);
    siw.close();
}

private boolean isCachedCapabilitiesFileValid()
{
    boolean b = false;
    if(m_capabilitiesFile != null && m_capabilitiesFile.exists())
    {
       // A maximum age of exactly -1 marks the file as never expiring; init stores -1 when the
       // parameter cannot be parsed as a number. When the parameter is absent the field stays 0.0,
       // and the age test below then fails for any file not modified in the future.
       if(m_maxAgeCapabilitiesXML == -1)
       {
          b = true;
       }
       else
       {
           long fileLastModified = m_capabilitiesFile.lastModified();
           // The age limit is in hours, converted to milliseconds. For example, a value of 2
           // allows a file whose last modification is under 7,200,000 ms old; fractional hours
           // such as 0.5 allow 1,800,000 ms.
           b = System.currentTimeMillis() - fileLastModified < m_maxAgeCapabilitiesXML * MILLI_SECS_PER_HOUR;
       }
    }
    return b;
}

private boolean isCacheResponseValid()
{
   // This compares against the time the response was last built or read from disk, not the file's
   // current timestamp. With a maximum age of 0 or -1 the limit is zero or negative, so this
   // returns false for any elapsed time of zero or more.
   return System.currentTimeMillis() - m_capabilitiesLastGenerated < (m_maxAgeCapabilitiesXML * MILLI_SECS_PER_HOUR);
}


private static class LayerHolder
{
    /**
     * The maps are keyed by the full named-resource path, the same key that compose reads from
     * getFullName.
     */
    private Map m_featureLayerMap = new HashMap(), // contains only vector layers
            m_rasterLayerMap = new HashMap(), // used by the getRasterLayersXML method
            m_analysisLayerMap = new HashMap(); // used by the getAnalysisLayersXML method

    private LayerHolder(List namedLayers, String providerURL)
    {
        // create MapJ and Layers instances, iterate through the namedLayers list and using the addNamedLayer method for creation purpose
        MapJ map = new MapJ();
        // The numeric coordinate system is set to long/lat WGS84 before any layer is added. The
        // bounds later written as LatLonBoundingBox are read through this map.
        map.setNumericCoordSys(CoordSys.longLatWGS84);
        Layers layers = map.getLayers();

        // add each named layer to the appropriate map
        for(Iterator i = namedLayers.iterator(); i.hasNext();)
        {
            String layerPath = (String)i.next();
            try
            {
               DataLayer layer = (DataLayer)layers.addNamedLayer(providerURL, null, layerPath);
               if(layer instanceof FeatureLayer)
               {
                  // Feature layers whose table reports raster content go into the raster group.
                  // All other feature layers are treated as vector.
                  if(layer.getTableInfo().hasRaster())
                  {
                     //now ready to add the new raster layer
                     //need to hold onto name, the xml response needs it for the name field, and
                     //the context listing above only provides the short name
                     m_rasterLayerMap.put(layerPath, layer);
                  }
                  else
                  {
                     //now ready to add the new vector layer
                     //like the raster layers, hold onto name
                     m_featureLayerMap.put(layerPath, layer);
                  }
               }
               else if(layer instanceof AnalysisLayer)
               {
                  m_analysisLayerMap.put(layerPath, layer);
               }
           }
           catch(Exception e)
           {
               // A layer that fails to load is logged and skipped, so it is absent from the
               // capabilities rather than failing the whole response.
               WMSLog.getLog().error("Error loading named layers",e);
           }
       }
    }

    private boolean hasFeatureLayers()
    {
        return !m_featureLayerMap.isEmpty();
    }

    private boolean hasRasterLayers()
    {
        return !m_rasterLayerMap.isEmpty();
    }

    private boolean hasAnalysisLayers()
    {
        return !m_analysisLayerMap.isEmpty();
    }

    private FeatureLayer getFeatureLayer(String layerPath)
    {
        return (FeatureLayer)m_featureLayerMap.get(layerPath);
    }

    private FeatureLayer getRasterLayer(String layerPath)
    {
        return (FeatureLayer)m_rasterLayerMap.get(layerPath);
    }

    private AnalysisLayer getAnalysisLayer(String layerPath)
    {
        return (AnalysisLayer)m_analysisLayerMap.get(layerPath);
    }
}

private class LayerComposer
{
    private LayerHolder m_layerHolder = null;

    private int VECTOR_TYPE = 0,
                RASTER_TYPE = 1,
                ANALYSIS_TYPE = 2;

    private LayerComposer(LayerHolder layerHolder)
    {
        m_layerHolder = layerHolder;
    }

    private String getFeatureLayersXML(Context ctxIn) throws NamingException, IOException
    {
        // now compose all the layer groupings in a root layer -- output in the correct format as a string
        Element rootElem = new Element("Layer");
        Element titleElem = new Element("Title");
        titleElem.addContent("FeatureLayers");
        rootElem.addContent(titleElem);
        // The same SRS list is repeated on the feature and analysis groups. Raster layers instead
        // get the single SRS of their own table.
        for(Iterator srsNames = SRSNameFactory.getSRSNames(m_epsgOnly).iterator(); srsNames.hasNext();)
        {
            Element srsElem = new Element("SRS");
            // SRS names are upper-cased to match the form written for raster layers.
            srsElem.addContent(((String)srsNames.next()).toUpperCase());
            rootElem.addContent(srsElem);
        }
        compose(rootElem, ctxIn, VECTOR_TYPE);
        // This group is written without formatting; the whole document is indented later by
        // makeResponseHumanReadable.
        XMLOutputter xo = new XMLOutputter("", false); // non formatted output
        return xo.outputString(rootElem);
    }

    private String getRasterLayersXML(Context ctxIn) throws NamingException, IOException
    {
        // now compose all the layer groupings in a root layer -- output in the correct format as a string
        Element rootElem = new Element("Layer");
        Element titleElem = new Element("Title");
        titleElem.addContent("RasterLayers");
        rootElem.addContent(titleElem);
        compose(rootElem, ctxIn, RASTER_TYPE);
        return XMLUtils.outputString(rootElem);
    }

    private String getAnalysisLayersXML(Context ctxIn) throws NamingException, IOException
    {
        // now compose all the layer groupings in a root layer -- output in the correct format as a string
        Element rootElem = new Element("Layer");
        Element titleElem = new Element("Title");
        titleElem.addContent("AnalysisLayers");
        rootElem.addContent(titleElem);
        for(Iterator srsNames = SRSNameFactory.getSRSNames(m_epsgOnly).iterator(); srsNames.hasNext();)
        {
            Element srsElem = new Element("SRS");
            srsElem.addContent(((String)srsNames.next()).toUpperCase());
            rootElem.addContent(srsElem);
        }
        compose(rootElem, ctxIn, ANALYSIS_TYPE);
        return XMLUtils.outputString(rootElem);
    }

    private void compose(Element rootElem, Context ctxIn, int layerType) throws NamingException, IOException
    {
        NamingEnumeration ne = ctxIn.listBindings("");
        while (ne.hasMore())
        {
            Binding b = (Binding)ne.next();
            Object contextOrResource = b.getObject();
            if(contextOrResource instanceof NamedResourceContext)
            {
                Element subLayer = new Element("Layer");
                Element contextName = new Element("Title");
                contextName.addContent(contextOrResource.toString());
                subLayer.addContent(contextName);
                // Contexts are walked recursively, so the Layer nesting mirrors the named-resource
                // directory tree.
                compose(subLayer, (Context)contextOrResource, layerType);
                //prevent layers with no children from being added to layers list... this prevents creating
                //a bunch of blank Layer tags
                if(subLayer.getChildren().size() > 1)
                    rootElem.addContent(subLayer);
            }
            else if(contextOrResource instanceof NamedResource)
            {
                NamedResource namedRes = (NamedResource)contextOrResource;
                String contextResourceName = namedRes.getName();
                String resourceType = namedRes.getType();
                try
                {
                    // Only resources of type MapDefinitionLayer are considered. Other resource
                    // types, such as styles, are skipped without output.
                    if(resourceType.equals(RESOURCE_TYPE_LAYER))
                    {
                        String contextResourcePath = namedRes.getFullName();
                        Object mapJLayer = null;

                        if(layerType == VECTOR_TYPE)
                        {
                          if((mapJLayer = m_layerHolder.getFeatureLayer(contextResourcePath)) != null)
                          {
                            // stripoff the context prefix
                            if(contextResourcePath.startsWith(m_layerContextPrefix))
                            {
                                Element resourceElem = new Element("Layer");
                                // Vector layers are queryable unless feature info is disabled.
                                resourceElem.setAttribute("queryable", (m_disableFeatureInfo == true)? "0": "1");// 0 = false
                                Element anotherElem = new Element("Name");
                                anotherElem.addContent(contextResourcePath.substring(m_layerContextPrefix.length()));
                                resourceElem.addContent(anotherElem);
                                anotherElem = new Element("Title");
                                anotherElem.addContent(contextResourceName);
                                resourceElem.addContent(anotherElem);
                                  //presume for now that data coordinates are in degrees
                                  //output the FeatureLayer bounds
                                DoubleRect bounds = ((FeatureLayer)mapJLayer).getBounds();
                                if(bounds != null)
                                {
                                  Element layerBBox = new Element("LatLonBoundingBox");
                                      layerBBox.setAttribute("minx", String.valueOf(bounds.xmin));
                                      layerBBox.setAttribute("miny", String.valueOf(bounds.ymin));
                                      layerBBox.setAttribute("maxx", String.valueOf(bounds.xmax));
                                      layerBBox.setAttribute("maxy", String.valueOf(bounds.ymax));
                                      resourceElem.addContent(layerBBox);
                                }
                                rootElem.addContent(resourceElem);
                            }
                          }
                        }
                        else if(layerType == RASTER_TYPE)
                        {
                            if((mapJLayer = m_layerHolder.getRasterLayer(contextResourcePath)) != null)
                            {
                                // stripoff the context prefix
                                if(contextResourcePath.startsWith(m_layerContextPrefix))
                                {
                                    Element rasterLayerElem = new Element("Layer");
                                    // Raster layers are always advertised as queryable, even when
                                    // feature info is disabled.
                                    rasterLayerElem.setAttribute("queryable", "1");// 1 = true
                                    Element resourceElem = new Element("Name");
                                    resourceElem.addContent(contextResourcePath.substring(m_layerContextPrefix.length()));
                                    rasterLayerElem.addContent(resourceElem);
                                    resourceElem = new Element("Title");
                                    resourceElem.addContent(contextResourceName);
                                    rasterLayerElem.addContent(resourceElem);
                                    //get the corresponding CoordSys name
                                    resourceElem = new Element("SRS");
                                    CoordSys cs = ((FeatureLayer)mapJLayer).getTableInfo().getCoordSys();
                                    // The raster's SRS comes from its table's coordinate system,
                                    // found by way of the PRJ lookup.
                                    resourceElem.addContent(PRJ_FILE.getPrjCoordSys(cs).getSrsName().toUpperCase());
                                    rasterLayerElem.addContent(resourceElem);
                                    //output the raster bounds
                                    DoubleRect bounds = ((FeatureLayer)mapJLayer).getBounds();
                                    if(bounds != null)
                                    {
                                        Element layerBBox = new Element("LatLonBoundingBox");
                                        layerBBox.setAttribute("minx", String.valueOf(bounds.xmin));
                                        layerBBox.setAttribute("miny", String.valueOf(bounds.ymin));
                                        layerBBox.setAttribute("maxx", String.valueOf(bounds.xmax));
                                        layerBBox.setAttribute("maxy", String.valueOf(bounds.ymax));
                                        rasterLayerElem.addContent(layerBBox);
                                    }
                                    rootElem.addContent(rasterLayerElem);
                                }
                            }
                        }
                        else if(layerType == ANALYSIS_TYPE)
                        {
                            if((mapJLayer = m_layerHolder.getAnalysisLayer(contextResourcePath)) != null)
                            {
                                // stripoff the context prefix
                                if(contextResourcePath.startsWith(m_layerContextPrefix))
                                {
                                    Element resourceElem = new Element("Layer");
                                    resourceElem.setAttribute("queryable", "0");// 0 = false
                                    Element anotherElem = new Element("Name");
                                    anotherElem.addContent(contextResourcePath.substring(m_layerContextPrefix.length()));
                                    resourceElem.addContent(anotherElem);
                                    anotherElem = new Element("Title");
                                    anotherElem.addContent(contextResourceName);
                                    resourceElem.addContent(anotherElem);
                                    //presume for now that data coordinates are in degrees
                                    //output the AnalysisLayer bounds
                                    DoubleRect bounds = ((AnalysisLayer)mapJLayer).getBounds();
                                    if(bounds != null)
                                    {
                                        Element layerBBox = new Element("LatLonBoundingBox");
                                        layerBBox.setAttribute("minx", String.valueOf(bounds.xmin));
                                        layerBBox.setAttribute("miny", String.valueOf(bounds.ymin));
                                        layerBBox.setAttribute("maxx", String.valueOf(bounds.xmax));
                                        layerBBox.setAttribute("maxy", String.valueOf(bounds.ymax));
                                        resourceElem.addContent(layerBBox);
                                    }
                                    rootElem.addContent(resourceElem);
                                }
                            }
                        }
                    }
                }
                catch(Exception e)
                {
                    WMSLog.getLog().error("Error reading layer information",e);
                }
            }
            else
            {
                // A binding that is neither a context nor a named resource stops building the
                // whole capabilities response.
                throw new IllegalStateException("Illegal binding (" + contextOrResource.getClass().getName() +") in " + ctxIn);
            }
        }
    }
}

}
