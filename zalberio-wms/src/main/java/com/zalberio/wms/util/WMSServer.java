/*
 * Connects to a WMS server during construction and stores what it reports. The constructor splits
 * any user:password from the given URL, adds a GetCapabilities query to HTTP URLs, and fetches the
 * response, using Basic authentication when a username is present. It parses the response with
 * JDOM. readCapabilitiesDocument then fills the version, service texts, request types, exception
 * formats and map URL. readLayer walks the layer tree, building WMSLayer objects that each carry
 * the map URL string. Parsing finishes inside the constructor, and the getters afterwards return
 * what it stored.
 */
package com.zalberio.wms.util;

import com.zalberio.util.Base64;
import com.zalberio.util.DoubleRect;
import com.zalberio.xml.XLink;
import com.zalberio.xmlprot.XMLUtils;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLConnection;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.jdom.DocType;
import org.jdom.Document;
import org.jdom.Element;
import org.jdom.JDOMException;
import org.jdom.input.SAXBuilder;

public final class WMSServer
{

  /**
   * Root element names that the constructor compares with the DOCTYPE name, to tell a capabilities
   * document from an exception report.
   */
  private static final String TAG_SERVICE_EXCEPTION_REPORT = "ServiceExceptionReport";
  
  private static final String TAG_WMT_MS_GETCAPABILITIES = "WMT_MS_Capabilities";

  private static final String TAG_SERVICE = "Service";

  private static final String TAG_NAME = "Name";

  private static final String TAG_TITLE = "Title";

  private static final String TAG_CAPABILITY = "Capability";

  private static final String TAG_REQUEST = "Request";

  private static final String TAG_FORMAT = "Format";

  private static final String TAG_DCPTYPE = "DCPType";

  private static final String TAG_HTTP = "HTTP";

  private static final String TAG_GET = "Get";

  private static final String TAG_ONLINE_RESOURCE = "OnlineResource";

  /**
   * Read as an attribute name in the XLink namespace, not as a child element.
   */
  private static final String TAG_HREF = "href";

  private static final String TAG_GETFEATUREINFO = "GetFeatureInfo";

  private static final String TAG_DESCRIBELAYER = "DescribeLayer";

  private static final String TAG_EXCEPTION = "Exception";

  private static final String TAG_VENDORSPECCAPABILITIES = "VendorSpecificCapabilities";

  private static final String TAG_USERDEFSYMBOLIZATION = "UserDefinedSymbolization";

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
   * Used as attribute names on Dimension elements, despite the TAG prefix.
   */
  private static final String TAG_UNITS = "units";

  private static final String TAG_UNITSYMBOL = "unitSymbol";

  private static final String TAG_EXTENT = "Extent";

  private static final String TAG_ATTRIBUTION = "Attribution";

  private static final String TAG_AUTHORITYURL = "AuthorityURL";

  private static final String TAG_IDENTIFIER = "Identifier";

  private static final String TAG_METADATAURL = "MetadataURL";

  private static final String TAG_DATAURL = "DataURL";

  private static final String TAG_FEATURELISTURL = "FeatureListURL";

  private static final String ATT_VERSION = "version";

  private static final String ATT_QUERYABLE = "queryable";

  private static final String ATT_CASCADED = "cascaded";

  private static final String ATT_OPAQUE = "opaque";

  private static final String ATT_NOSUBSETS = "noSubsets";

  private static final String ATT_FIXEDWIDTH = "fixedWidth";

  private static final String ATT_FIXEDHEIGHT = "fixedHeight";

  /**
   * Attribute names on BoundingBox elements; the four extents are parsed unconditionally, while
   * resx and resy are optional.
   */
  private static final String ATT_SRS = "SRS";


  private static final String ATT_MAXX = "maxx";

  private static final String ATT_MAXY = "maxy";

  private static final String ATT_MINX = "minx";

  private static final String ATT_MINY = "miny";

  private static final String ATT_RESX = "resx";

  private static final String ATT_RESY = "resy";

  /**
   * Appended by the constructor to URLs starting with "http", so the first request asks for WMS
   * 1.1.1 capabilities.
   */
  private static final String REQUEST_PARAMETER = "SERVICE=WMS&VERSION=1.1.1&REQUEST=GetCapabilities";

  public static URL addUserInfo(URL url, String userInfo)
  {
    StringBuffer sb = new StringBuffer(20);
    sb.append(url.getProtocol());
    sb.append("://");
    if (userInfo != null)
    {
      sb.append(userInfo);
      sb.append('@');
    }
    sb.append(url.getHost());
    if (url.getPort() != -1)
    {
      sb.append(':');
      sb.append(url.getPort());
    }
    if (url.getPath() != null && url.getPath().length() > 0)
    {
      sb.append(url.getPath());
    }
    if (url.getQuery() != null && url.getQuery().length() > 0)
    {
      sb.append('?');
      sb.append(url.getQuery());
    }
    if (url.getRef() != null && url.getRef().length() > 0)
    {
      sb.append('#');
      sb.append(url.getRef());
    }
    try
    {
      return new URL(sb.toString());
    }
    catch (MalformedURLException e)
    {
      throw new RuntimeException(e);
    }
  }
  
  public static URL removeUserInfo(URL url)
  {
    StringBuffer sb = new StringBuffer(20);
    sb.append(url.getProtocol());
    sb.append("://");
    sb.append(url.getHost());
    if (url.getPort() != -1)
    {
      sb.append(':');
      sb.append(url.getPort());
    }
    if (url.getPath() != null && url.getPath().length() > 0)
    {
      sb.append(url.getPath());
    }
    if (url.getQuery() != null && url.getQuery().length() > 0)
    {
      sb.append('?');
      sb.append(url.getQuery());
    }
    if (url.getRef() != null && url.getRef().length() > 0)
    {
      sb.append('#');
      sb.append(url.getRef());
    }
    try
    {
      return new URL(sb.toString());
    }
    catch (MalformedURLException e)
    {
      throw new RuntimeException(e);
    }
  }

  /**
   * The URL to get capabilities from.  The username and password from its UserInfo field are made
   * available via the getUsername() and getPassword() methods.
   */
  private final URL m_serverCapabilitiesUrl;
 
  /**
   * The URL to get maps from.  NB: This may be completely different from m_serverCapabilitiesUrl.
   */
  private URL m_serverMapUrl;

  /**
   * Value of the root element's version attribute, null when absent; setVersion can replace it.
   */
  private String m_version;

  private String m_serverName;

  private String m_serverTitle;

  private String m_serverAbstract;

  /**
   * Only layers that have a Name child, added in pre-order so each parent comes before its
   * children.
   */
  private List m_availableLayers = new ArrayList();

  /**
   * Text of each Format child of Capability/Exception, in document order.
   */
  private List m_exceptionFormats = new ArrayList();

  /**
   * One entry per child element of Capability/Request, in document order.
   */
  private List m_requestTypes = new ArrayList();

  /**
   * The server URL without its UserInfo component.
   */
  private final URL m_serverUrl;

  /**
   * The username, or null if no username in URL.
   */
  private final String m_username;
  
  /**
   * The password, or null if no username in URL.
   */
  private final String m_password;
  
  /**
   * Query string of the given URL, kept so readCapabilitiesDocument can append it to the GetMap
   * URL; null when the URL had none.
   */
  private String m_query;

  public WMSServer(String serverUrlString) throws IOException
  {
    super();
    
    URL rawServerUrl = new URL(serverUrlString);
    
    String userInfo = rawServerUrl.getUserInfo();
    if (userInfo == null || userInfo.length() == 0)
    {
      m_username = null;
      m_password = null;
    }
    else
    {
      int index = userInfo.indexOf(':');
      if (index == -1)
      {
        m_username = null;
        m_password = null;
      }
      else
      {
        m_username = userInfo.substring(0, index);
        m_password = userInfo.substring(index + 1);
      }
    }
    
    m_serverUrl = removeUserInfo(rawServerUrl);
    String queryString = m_serverUrl.getQuery();
    if (queryString != null && queryString.length() > 0)
    {
      m_query = queryString;
    }
    
    // The prefix test also matches https; other protocols are fetched with the string unchanged.
    // '&' is chosen when a query already exists, so its parameters are kept.
    if (serverUrlString.startsWith("http"))
    {
      final int questionMarkIndex = serverUrlString.indexOf('?');
      char nextChar;
      if (questionMarkIndex == -1)
      {
        nextChar = '?';
      }
      else
      {
        nextChar = '&';
      }
      serverUrlString += nextChar + REQUEST_PARAMETER;
    }
    m_serverCapabilitiesUrl = new URL(serverUrlString);
    URLConnection conn = m_serverCapabilitiesUrl.openConnection();
    try
    {
      // The header is the Basic scheme over username:password. It must be set before
      // getInputStream below opens the connection.
      if (m_username != null)
      {
        String usernamePassword = m_username + ":" + m_password;
        String encoding = Base64.encode(usernamePassword.getBytes());
        conn.setRequestProperty("Authorization", "Basic " + encoding);
      }
      InputStream is = conn.getInputStream();
      try
      {
        final Document document;
        try
        {
          final SAXBuilder builder = XMLUtils.createSAXBuilder(false);
          // These three features stop the parser from loading external entities or an external DTD
          // while reading the response.
          builder.setFeature("http://xml.org/sax/features/external-general-entities", false);
          builder.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
          builder.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
          document = builder.build(is);
        }
        catch (JDOMException e)
        {
          // The message goes through removeUserInfo so the password is not shown; initCause keeps
          // the JDOM error.
          IOException ioe = new IOException("Unable to read capabilities from " + removeUserInfo(m_serverCapabilitiesUrl));
          ioe.initCause(e);
          throw ioe;
        }
  
        // With a DOCTYPE, its element name selects the handling; without one, the document is read
        // as capabilities whatever its root element.
        DocType docType = document.getDocType();
        if (docType != null)
        {
          String elementName = docType.getElementName();

          if (elementName.equals(TAG_WMT_MS_GETCAPABILITIES))
          {
            readCapabilitiesDocument(document);
          }
          else if (elementName.equals(TAG_SERVICE_EXCEPTION_REPORT))
          {
            // An exception report is thrown as a WMSException that carries the parsed document,
            // wrapped in a RuntimeException.
            throw new RuntimeException(new WMSException("Error connecting to " + removeUserInfo(m_serverCapabilitiesUrl), document));
          }
          else
          {
            throw new RuntimeException("Unknown DOCTYPE element name: " + elementName);
          }
        }
        else
        {
          readCapabilitiesDocument(document);
        }
        
      }
      finally
      {
        is.close();
      }  
    }
    finally
    {
      // Runs after the stream is closed, also when parsing threw; connections that are not HTTP
      // have no disconnect.
      if (conn instanceof HttpURLConnection)
      {
        ((HttpURLConnection) conn).disconnect();
      }
    }
    
  }

  /**
   * Expects root children Service and Capability, and Capability children Request and Exception.
   * getChild returns null for a missing one, and the next call on it throws NullPointerException.
   * The request loop must run before readLayer, because readLayer reads m_serverMapUrl, which only
   * a GetMap entry sets.
   */
  private void readCapabilitiesDocument(Document capabilities) throws IOException
  {
    Element root = capabilities.getRootElement();
    m_version = root.getAttributeValue(ATT_VERSION);

    Element service = root.getChild(TAG_SERVICE);

    m_serverName = service.getChildText(TAG_NAME);
    m_serverTitle = service.getChildText(TAG_TITLE);
    m_serverAbstract = service.getChildText(TAG_ABSTRACT);
    
    Element capability = root.getChild(TAG_CAPABILITY);
    Element request = capability.getChild(TAG_REQUEST);
    // Each child of Request, such as GetMap or GetFeatureInfo, becomes a WMSRequestType named by
    // its element name, holding the text of its Format children.
    for (Iterator iterator = request.getChildren().iterator(); iterator.hasNext();)
    {
      Element requestNode = (Element) iterator.next();
      
      WMSRequestType wmsRequestType = new WMSRequestType(requestNode.getName());
 
      for (Iterator formatIterator = requestNode.getChildren(TAG_FORMAT).iterator(); formatIterator.hasNext();)
      {
        Element format = (Element) formatIterator.next();
        wmsRequestType.addFormat(format.getText());
      }

      m_requestTypes.add(wmsRequestType);

      // If several GetMap entries exist, the last one decides m_serverMapUrl.
      if ("GetMap".equals(wmsRequestType.getType()))
      {
        // Throws a NullPointerException if any of these elements is missing.
        Element getMapUrl = requestNode.getChild(TAG_DCPTYPE).getChild(TAG_HTTP).getChild(TAG_GET).getChild(TAG_ONLINE_RESOURCE);
        // A missing href gives null here, and massageUrl then throws NullPointerException.
        String mapUrlString = getMapUrl.getAttributeValue(TAG_HREF, XLink.NAMESPACE);
        mapUrlString = massageUrl(mapUrlString);
        if (m_query != null)
        {
          mapUrlString = massageUrl(mapUrlString + m_query);
        }
        m_serverMapUrl = new URL(mapUrlString);
      }
    }
      
    for (Iterator iterator = capability.getChild(TAG_EXCEPTION).getChildren(TAG_FORMAT).iterator(); iterator.hasNext();)
    {
      m_exceptionFormats.add(((Element) iterator.next()).getText());
    }
      
    Element layerRoot = capability.getChild(TAG_LAYER);
    if (layerRoot != null)
    {
      readLayer(layerRoot, null);
    }
  }

  private static String massageUrl(String urlString)
  {
    if (urlString.indexOf('?') == -1)
    {
      urlString += '?';
    }
    else
    {
      final char lastChar = urlString.charAt(urlString.length() - 1);
      if (lastChar != '?' && lastChar != '&')
      {
        urlString += '&';
      }
    }
    return urlString;
  }

  /**
   * Reads a layer element and, recursively, its child layers.
   */
  private void readLayer(Element layerElement, WMSLayer parent) throws IOException
  {
    // Every layer, named or not, gets the map URL string and its parent, so m_serverMapUrl must
    // already be set.
    WMSLayer layer = new WMSLayer(m_serverMapUrl.toString(), parent);
    // Raw attribute strings are passed through, null when the attribute is absent.
    layer.setQueryable(layerElement.getAttributeValue(ATT_QUERYABLE));
    layer.setCascaded(layerElement.getAttributeValue(ATT_CASCADED));
    layer.setOpaque(layerElement.getAttributeValue(ATT_OPAQUE));
    layer.setNoSubsets(layerElement.getAttributeValue(ATT_NOSUBSETS));
    layer.setFixedWidth(layerElement.getAttributeValue(ATT_FIXEDWIDTH));
    layer.setFixedHeight(layerElement.getAttributeValue(ATT_FIXEDHEIGHT));

    Element name = layerElement.getChild(TAG_NAME);
    // An unnamed grouping layer is not listed, but it is still built and passed as parent to its
    // children.
    if (name != null)
    {
      layer.setName(name.getText());
      m_availableLayers.add(layer);
    }

    layer.setTitle(layerElement.getChildText(TAG_TITLE));

    layer.setAbstract(layerElement.getChildText(TAG_ABSTRACT));

    // A single SRS tag may hold a space-delimited list of SRS names
    List availableSrs = layerElement.getChildren(TAG_SRS);

    // Example: one SRS element holding "EPSG:4326 EPSG:27700" adds two names, while two separate
    // SRS elements each add their whole text unsplit.
    if (availableSrs.size() == 1)
    {
      Element srsElement = (Element) availableSrs.get(0);
      String[] srsNames = srsElement.getText().split(" ");
      for (int i = 0; i < srsNames.length; i++)
      {
        layer.addSrs(srsNames[i]);
      }
    }
    else
    {
      for (Iterator iter = availableSrs.iterator(); iter.hasNext();)
      {
        Element srsElement = (Element) iter.next();
        layer.addSrs(srsElement.getText());
      }
    }

    Element latlonBB = layerElement.getChild(TAG_LATLONG_BOUNDING_BOX);
    if (latlonBB != null)
    {
      DoubleRect rect = new DoubleRect();
      // A missing extent attribute makes parseDouble throw NullPointerException, and bad text
      // throws NumberFormatException; either aborts the whole construction.
      rect.xmin = Double.parseDouble(latlonBB.getAttributeValue(ATT_MINX));
      rect.ymin = Double.parseDouble(latlonBB.getAttributeValue(ATT_MINY));
      rect.xmax = Double.parseDouble(latlonBB.getAttributeValue(ATT_MAXX));
      rect.ymax = Double.parseDouble(latlonBB.getAttributeValue(ATT_MAXY));
      layer.setLatLongBoundingBox(rect);
    }

    List bbList = layerElement.getChildren(TAG_BOUNDING_BOX);
    for (Iterator it = bbList.iterator(); it.hasNext();)
    {
      Element bbElement = (Element) it.next();
      SRSDoubleRect rect = new SRSDoubleRect();
      rect.setSRS(bbElement.getAttributeValue(ATT_SRS));
      rect.xmin = Double.parseDouble(bbElement.getAttributeValue(ATT_MINX));
      rect.ymin = Double.parseDouble(bbElement.getAttributeValue(ATT_MINY));
      rect.xmax = Double.parseDouble(bbElement.getAttributeValue(ATT_MAXX));
      rect.ymax = Double.parseDouble(bbElement.getAttributeValue(ATT_MAXY));
      // Absent or empty resolution values leave the rectangle's resx or resy as it was after
      // construction.
      String resxValue = bbElement.getAttributeValue(ATT_RESX);
      if (resxValue != null && resxValue.length() != 0)
      {
        rect.resx = Double.parseDouble(resxValue);
      }
      String resyValue = bbElement.getAttributeValue(ATT_RESY);
      if (resyValue != null && resyValue.length() != 0)
      {
        rect.resy = Double.parseDouble(resyValue);
      }
      layer.addBoundingBox(rect);
    }

    //DIMENSION
    List dimensions = layerElement.getChildren(TAG_DIMENSION);
    for (Iterator iter = dimensions.iterator(); iter.hasNext();)
    {
      Element dimensionElement = (Element) iter.next();
      WMSLayerDimension dimension = new WMSLayerDimension();

      // The attributes name, units and unitSymbol are all read with lowercase names.
      dimension.setName(dimensionElement.getAttributeValue("name"));
      dimension.setUnits(dimensionElement.getAttributeValue(TAG_UNITS));
      dimension.setUnitSymbol(dimensionElement.getAttributeValue(TAG_UNITSYMBOL));

      layer.addDimension(dimension);
    }

    //Styles
    List styles = layerElement.getChildren(TAG_STYLE);
    for (Iterator iter = styles.iterator(); iter.hasNext();)
    {
      Element styleElement = (Element) iter.next();
      WMSLayerStyle style = new WMSLayerStyle();
      style.setName(styleElement.getChildText(TAG_NAME));
      style.setTitle(styleElement.getChildText(TAG_TITLE));
      style.setAbstract(styleElement.getChildText(TAG_ABSTRACT));

      layer.addStyle(style);
    }

    // Recursion handles nesting at any depth; each child is read after all of its parent's own
    // fields and is given this layer as parent.
    List childLayers = layerElement.getChildren(TAG_LAYER);
    for (Iterator iter = childLayers.iterator(); iter.hasNext();)
    {
      readLayer((Element) iter.next(), layer);
    }
  }

  public URL getServerCapabilitiesUrl()
  {
    return m_serverCapabilitiesUrl;
  }

  public URL getServerMapUrl()
  {
    return m_serverMapUrl;
  }

  public String getVersion()
  {
    return m_version;
  }

  /**
   * Replaces the parsed version; WMSServerConnection.getCapabilities reads getVersion only on its
   * first call.
   */
  public void setVersion(String version)
  {
    this.m_version = version;
  }

  public String getName()
  {
    return m_serverName;
  }

  public String getTitle()
  {
    return m_serverTitle;
  }

  public String getAbstract()
  {
    return m_serverAbstract;
  }

  /**
   * This getter, getLayers and getRequestTypes return the internal list itself, not a copy, so
   * changes by callers show in this object.
   */
  public List getExceptionFormats()
  {
    return m_exceptionFormats;
  }

  public List getLayers()
  {
    return m_availableLayers;
  }

  public List getRequestTypes()
  {
    return m_requestTypes;
  }

  /**
   * The capabilities URL is printed through removeUserInfo, so the password is left out.
   */
  public String toString()
  {
    StringBuffer sb = new StringBuffer();

    sb.append("ServerName=" + m_serverName + "\n");
    sb.append("ServerTitle=" + m_serverTitle + "\n");
    sb.append("serverUrl=" + removeUserInfo(m_serverCapabilitiesUrl) + "\n");
    sb.append("Version=" + m_version + "\n");

    return sb.toString();

  }

  /**
   * Returns the password, or null if no username was provided in the original URL.
   */
  public String getPassword()
  {
    return m_password;
  }

  /**
   * Returns the username, or null if no username was provided in the original URL.
   */
  public String getUsername()
  {
    return m_username;
  }
  
  /**
   * True only when the URL's user info contained a colon; WMSServerConnection.getMap uses it to
   * decide whether to send the Authorization header.
   */
  public boolean hasUsername()
  {
    return m_username != null;
  }
}
