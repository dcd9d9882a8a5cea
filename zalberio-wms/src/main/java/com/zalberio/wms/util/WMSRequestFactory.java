package com.zalberio.wms.util;

import com.zalberio.util.DoublePoint;
import com.zalberio.util.DoubleRect;

import java.awt.Color;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.StringTokenizer;

/**
 * WMS request factory class. Handles the construction of strings used to
 * communicate with WMS server.
 *
 */
public class WMSRequestFactory {
  /**
   * URL encoding scheme.
   */
  private static final String URL_ENCODING_SCHEME = "UTF-8";
  
  /**
   * Parameter name: REQUEST.
   */
  public static final String PARAM_REQUEST = "REQUEST"; 
  
  /**
   * Parameter name: EXCEPTIONS.
   */
  public static final String PARAM_EXCEPTIONS = "EXCEPTIONS"; 
  
  /**
   * Parameter name: LAYERS.
   */
  public static final String PARAM_LAYERS = "LAYERS"; 
  
  /**
   * Parameter name: STYLES.
   */
  public static final String PARAM_STYLES = "STYLES"; 
  
  /**
   * Parameter name: SRS.
   */
  public static final String PARAM_SRS = "SRS"; 
  
  /**
   * Parameter name: BBOX.
   */
  public static final String PARAM_BBOX = "BBOX"; 
  
  /**
   * Parameter name: WIDTH.
   */
  public static final String PARAM_WIDTH = "WIDTH"; 
  
  /**
   * Parameter name: HEIGHT.
   */
  public static final String PARAM_HEIGHT = "HEIGHT"; 
  
  /**
   * Parameter name: FORMAT.
   */
  public static final String PARAM_FORMAT = "FORMAT"; 
  
  /**
   * Parameter name: TRANSPARENT.
   */
  public static final String PARAM_TRANSPARENT = "TRANSPARENT"; 
  
  /**
   * Parameter name: BGCOLOR.
   */
  public static final String PARAM_BGCOLOR = "BGCOLOR"; 
  
  /**
   * Parameter name: QUERY_LAYERS.
   */
  public static final String PARAM_QUERY_LAYERS = "QUERY_LAYERS"; 
  
  /**
   * Parameter name: INFO_FORMAT.
   */
  public static final String PARAM_INFO_FORMAT = "INFO_FORMAT"; 
  
  /**
   * Parameter name: FEATURE_COUNT.
   */
  public static final String PARAM_FEATURE_COUNT = "FEATURE_COUNT"; 
  
  /**
   * Parameter name: X.
   */
  public static final String PARAM_X = "X"; 
  
  /**
   * Parameter name: Y.
   */
  public static final String PARAM_Y = "Y"; 
  
  /**
   * Format for communication with WMS server.
   */
  private static final String    m_serverVersion = "1.1.1";
    

  /**
   * Private constructor. This class cannot be instantiated.
   */
  private WMSRequestFactory() {};

  /**
   * creates a URL query string based on the WMSRequest bean passed 
   * in.  (that's where all the jazz is.)
   * @param params WMSRequest object to translate in to a URL request string.
   * @return String representation of the WMS Request.
   */
  public static String build(WMSRequestBean params) {
    // Initial capacity only; the buffer grows as needed.
    StringBuffer result = new StringBuffer(300);

    String requestType = params.getRequestType();
    if (requestType.equals("GetMap")) {
      // This string already starts with SERVICE and VERSION, so EXCEPTIONS can safely be appended
      // with '&'.
      result.append(build(params.getMapRequestBean()));
    }
    else if (requestType.equals("GetFeatureInfo")) {
      result.append(build(params.getFeatureInfoRequestBean()));
    }
    else if (requestType.equals("GetCapabilities")) {
      // add the request parameter
      result.append(PARAM_REQUEST).append('=').append(requestType);
    }
    
    String exType = params.getExceptionType();
    // If the specified exception type isn't in XML format,
    // then add the EXCEPTIONS parameter to the request.
    //
    if (!exType.equals("application/vnd.ogc.se_xml")) {
      // XML is the WMS default exception format, so EXCEPTIONS is only sent when a different
      // format was requested. Otherwise the value is URL-encoded, because MIME types such as
      // "application/vnd.ogc.se_inimage" contain '/'.
      result.append('&').append(PARAM_EXCEPTIONS).append('=')
            .append(encodeUrl(exType, URL_ENCODING_SCHEME));
    }
    
    return result.toString();
  }

  /**
   * convenience method to create a query string used to 
   * make map requests to WMS servers.
   * 
   * @param params WMSRquest parmaeters.
   * @return String representation of the map request.
   */
  public static String build(WMSMapRequestBean params) {
    // add the service, version, etc...
    //
    StringBuffer result = new StringBuffer("SERVICE=WMS&VERSION=")
            .append(m_serverVersion)
            .append("&").append(PARAM_REQUEST).append('=')
            .append("GetMap");
    
    // get the rest of the map parameters in there....
    WMSMapBean map = params.getMapBean();
    addParams(result, map);
    
    // styles
    result.append('&');
    List styles = params.getStyleList();
    result.append(PARAM_STYLES).append('=');
    // Every style except the last gets a trailing ',' and the last is appended after the loop. An
    // empty list, as parsed from an empty STYLES, leaves the parameter empty.
    for (int i = 0; i < styles.size() - 1; i++) {
      String style = (String)styles.get(i);
      // A null style still produces its comma, leaving an empty slot. This keeps each style at the
      // same position as its layer in LAYERS, e.g. [null,"b"] gives "STYLES=,b".
      if (style != null) {
        result.append(encodeUrl(style, URL_ENCODING_SCHEME));
      }
      // We always want to add a ',' as a seperator ;)
      result.append(',');
    }
    // do the last one manually so no trailing separator is added
    String style = styles.isEmpty() ? null : (String)styles.get(styles.size() - 1);
    if (style != null) {
      result.append(encodeUrl(style, URL_ENCODING_SCHEME));
    }
    
    // MIME type
    result.append('&').append(PARAM_FORMAT).append('=')
        .append(encodeUrl(params.getMIMEType(), URL_ENCODING_SCHEME));
    
    // transparency
    // only pass if it's true
    boolean transparency = params.getTransparency();
    // TRANSPARENT is only written when true, and then as "TRUE", so opaque maps leave the
    // parameter out altogether.
    if (transparency) {
      result.append('&').append(PARAM_TRANSPARENT).append('=')
              .append(Boolean.valueOf(transparency).toString().toUpperCase());
    }
    // bgcolor
    Color bgColor = params.getBGColor();
    // BGCOLOR is only sent when it differs from WMSMapRequestBean.DEFAULT_BGCOLOR.
    if (!bgColor.equals(WMSMapRequestBean.DEFAULT_BGCOLOR)) {
      int red = bgColor.getRed();
      int green = bgColor.getGreen();
      int blue = bgColor.getBlue();
      
      // I convert each color component to hex, check it's length and add a 0
      // if it isn't 2 characters
      //
      result.append('&');
      // toHexString gives one digit for components below 16, so each one is padded to two. For
      // example, Color(255,10,0) becomes "%23FF0A00", where "%23" is the encoded '#'.
      String redHex = Integer.toHexString(red).toUpperCase();
      String greenHex = Integer.toHexString(green).toUpperCase();
      String blueHex = Integer.toHexString(blue).toUpperCase();
      result.append(PARAM_BGCOLOR).append('=')
              .append(encodeUrl("#", URL_ENCODING_SCHEME));
      
      if (redHex.length() == 1) {
        result.append('0');
      }
      result.append(redHex); 
      if (greenHex.length() == 1) {
        result.append('0');
      }
      result.append(greenHex);
      if (blueHex.length() == 1) {
        result.append('0');
      }
      result.append(blueHex);
    }

    return result.toString();
  }

  /**
   * convenience method to create a query string used to 
   * make feature info requests to WMS servers.
   * 
   * @param params WMSFeatureInfoRequest object representation of the feature info request.
   * @return String representation of the feature info request.
   */
  public static String build(WMSFeatureInfoRequestBean params) {
    StringBuffer result = new StringBuffer(300);
    // add the request type
    //
    result.append(PARAM_REQUEST).append('=')
            .append("GetFeatureInfo");

    // get the rest of the map parameters in there....
    WMSMapBean map = params.getMapBean();
    addParams(result, map);
    
    // QUERY_LAYERS is built like LAYERS and also needs at least one entry, or get(size-1) throws.
    List queryLayers = params.getLayerList();
    result.append('&');
    result.append(PARAM_QUERY_LAYERS).append('=');
    for (int i = 0; i < queryLayers.size()-1; i++) {
      // layer names might have characters that need encoding
      result.append(encodeUrl((String)(queryLayers.get(i)), URL_ENCODING_SCHEME));
      result.append(',');
    }
    // add the last layer manually
    result.append(encodeUrl((String)(queryLayers.get(queryLayers.size()-1)), URL_ENCODING_SCHEME));
   
    // MIME type
    result.append('&').append(PARAM_INFO_FORMAT).append('=')
        .append(encodeUrl(params.getMIMEType(), URL_ENCODING_SCHEME));
    // feature count
    result.append('&').append(PARAM_FEATURE_COUNT).append('=');
    result.append(String.valueOf(params.getFeatureCount()));
    // query point
    result.append('&').append(PARAM_X).append('=');
    // Casting to int truncates the query point toward zero, e.g. 12.7 becomes 12, because X and Y
    // are pixel positions.
    result.append(String.valueOf((int) params.getQueryPoint().x));
    result.append('&').append(PARAM_Y).append('=');
    result.append(String.valueOf((int) params.getQueryPoint().y));
    
    return result.toString();
  }

  /**
   * private convenience method to add the core map object's url query request parameters to the 
   * query string.
   */ 
  private static void addParams(StringBuffer wmsRequest, WMSMapBean map) {
    // This begins with '&', so callers must already have written at least one parameter before
    // calling it.
    wmsRequest.append('&');
    List layerList = map.getLayerList();
    wmsRequest.append(PARAM_LAYERS).append('=');
    for (int i = 0; i < layerList.size()-1; i++) {
      // layer names might have characters that need encoding
      wmsRequest.append(encodeUrl((String)(layerList.get(i)), URL_ENCODING_SCHEME));
      wmsRequest.append(',');
    }
    // add the last layer manually
    wmsRequest.append(encodeUrl((String)(layerList.get(layerList.size()-1)), URL_ENCODING_SCHEME));
    
    // set the spatial ref. sys.
    wmsRequest.append('&').append(PARAM_SRS).append('=')
            .append(encodeUrl(map.getSrs().toUpperCase(), URL_ENCODING_SCHEME));
    
    // set the bounding box of the request.  (Minx,miny,maxx,maxy)
    wmsRequest.append('&').append(PARAM_BBOX).append('=');
    DoubleRect bounds = map.getBounds();
    // The order is minx,miny,maxx,maxy, and each value is written with StringBuffer's double
    // formatting, e.g. "10.0,20.0,30.0,40.0".
    wmsRequest.append(bounds.xmin).append(',').append(bounds.ymin).append(',')
            .append(bounds.xmax).append(',').append(bounds.ymax);

    //set the width and height of the map image
    wmsRequest.append('&').append(PARAM_WIDTH).append('=').append(map.getWidth());
    wmsRequest.append('&').append(PARAM_HEIGHT).append('=').append(map.getHeight());
  }

  /**
   * Builds the <code>WMSRequestBean</code> from the passed Map of
   * request string parameters.
   *
   * @param requestMap the request string parameter map to use
   * @return a new {@link WMSRequestBean}
   * @throws WMSException if an error occurs processing the request
   */
  public static WMSRequestBean build(Map requestMap) throws WMSException {
	// first determine the type of request
	String requestType = (String) requestMap.get(PARAM_REQUEST);
	// This is validated before the equals() calls below, which would otherwise throw
	// NullPointerException on a missing REQUEST.
	WMSRequestBean.validateRequiredParameter(requestType, PARAM_REQUEST);

	WMSRequestBean request;
	// The short forms "map" and "capabilities" are accepted alongside the standard GetMap and
	// GetCapabilities names.
	if (requestType.equals("GetMap")
	 || requestType.equals("map")
	) {
	  request = new WMSRequestBean(buildMapRequestBean(requestMap));
	} else if (requestType.equals("GetCapabilities")
			|| requestType.equals("capabilities")) {
	  request = new WMSRequestBean();
	} else if (requestType.equals("GetFeatureInfo")) {
	  request = new WMSRequestBean(buildFeatureInfoRequestBean(requestMap));
	} else {
	  // An unknown request type throws IllegalArgumentException here, not WMSException.
	  throw new IllegalArgumentException("Invalid request type: " + requestType);
	}

	// Set the exception type
	String exceptionType = (String) requestMap.get(PARAM_EXCEPTIONS);
	// When EXCEPTIONS is absent, the bean keeps its own default exception type.
	if (exceptionType != null) {
	  request.setExceptionType(exceptionType);
	}
	return request;
  }

  /**
   * Builds the <code>WMSFeatureInfoRequestBean</code> from the
   * passed Map of
   * request string parameters.
   *
   * @param requestMap the request string parameter map to use
   * @return a new {@link WMSFeatureInfoRequestBean}
   * @throws WMSException if an error occurs processing the request
   */
  private static WMSFeatureInfoRequestBean buildFeatureInfoRequestBean(Map requestMap)
		throws WMSException {
	String queryLayers = (String) requestMap.get(PARAM_QUERY_LAYERS);
	WMSRequestBean.validateRequiredParameter(queryLayers, PARAM_QUERY_LAYERS);
	List layerList = tokenize(queryLayers, ',');

	String xStr = (String) requestMap.get(PARAM_X);
	String yStr = (String) requestMap.get(PARAM_Y);
	WMSRequestBean.validateRequiredParameter(xStr, PARAM_X);
	WMSRequestBean.validateRequiredParameter(yStr, PARAM_Y);
	// X and Y must be integers; a value like "12.5" makes parseInt throw NumberFormatException.
	DoublePoint queryPoint = new DoublePoint(Integer.parseInt(xStr), Integer.parseInt(yStr));

	WMSFeatureInfoRequestBean bean = new WMSFeatureInfoRequestBean(buildMapBean(requestMap), layerList, queryPoint);
	String mimeType = (String) requestMap.get(PARAM_INFO_FORMAT);
	if (mimeType != null) {
	  bean.setMIMEType(mimeType);
	}
	String featureCount = (String) requestMap.get(PARAM_FEATURE_COUNT);
	if (featureCount != null) {
	  // A non-numeric FEATURE_COUNT throws NumberFormatException.
	  bean.setFeatureCount(Integer.parseInt(featureCount));
	}
	return bean;
  }

  /**
   * Builds the <code>WMSMapBean</code> from the passed Map of
   * request string parameters.
   *
   * @param requestMap the request string parameter map to use
   * @return a new {@link WMSMapBean}
   * @throws WMSException if an error occurs processing the request
   */
  private static WMSMapBean buildMapBean(Map requestMap) throws WMSException {
	// get the list of layers
	String layers = (String) requestMap.get(PARAM_LAYERS);
	WMSRequestBean.validateRequiredParameter(layers, PARAM_LAYERS);
	List layerList = tokenize(layers, ',');

	// get the bounds
	String boundsStr = (String) requestMap.get(PARAM_BBOX);
	WMSRequestBean.validateRequiredParameter(boundsStr, PARAM_BBOX);
	// split() drops trailing empty strings, so "1,2,3," yields three parts and is rejected below.
	String[] bboxArray = boundsStr.split(",");
	// validate he String data BEFORE converting it to numbers and causing
	// a whole new flavor of Exceptions
	if (bboxArray.length != 4) {
	  throw new IllegalArgumentException("Invalid bounding box: " + boundsStr);
	}
	double minx = Double.parseDouble(bboxArray[0]);
	double miny = Double.parseDouble(bboxArray[1]);
	double maxx = Double.parseDouble(bboxArray[2]);
	double maxy = Double.parseDouble(bboxArray[3]);

	// The comparisons are strict, so a box with zero width or height is rejected as well as an
	// inverted one.
	if (minx >= maxx) {
	  throw new IllegalArgumentException("Invalid BBOX: MINX must be less than MAXX.");
	}
	if (miny >= maxy) {
	  throw new IllegalArgumentException("Invalid BBOX: MINY must be less than MAXY.");
	}
	DoubleRect bounds = new DoubleRect(minx, miny, maxx, maxy);

	// get the SRS parameter
	String srs = (String) requestMap.get(PARAM_SRS);

	// get the width
	String widthStr = (String) requestMap.get(PARAM_WIDTH);
	WMSRequestBean.validateRequiredParameter(widthStr, PARAM_WIDTH);
	// WIDTH and HEIGHT must parse as ints; NumberFormatException propagates on bad input.
	int width = Integer.parseInt(widthStr);

	// get the height
	String heightStr = (String) requestMap.get(PARAM_HEIGHT);
	WMSRequestBean.validateRequiredParameter(heightStr, PARAM_HEIGHT);
	int height = Integer.parseInt(heightStr);

	return new WMSMapBean(layerList, srs, bounds, width, height);
  }

  /**
   * Builds the <code>WMSMapRequestBean</code> from the passed Map of
   * request string parameters.
   *
   * @param requestMap the request string parameter map to use
   * @return a new {@link WMSMapRequestBean}
   * @throws WMSException if an error occurs processing the request
   */
  private static WMSMapRequestBean buildMapRequestBean(Map requestMap) throws WMSException {
    // build the map bean first
    WMSMapBean mapBean = buildMapBean(requestMap);
    
    // now the map request specific info
    String styles = (String) requestMap.get(PARAM_STYLES);
    // STYLES is required even when it is empty. An empty string tokenizes to an empty list.
    WMSRequestBean.validateRequiredParameter(styles, PARAM_STYLES);
    List styleList = tokenize(styles, ',');
    String mimeType = (String) requestMap.get(PARAM_FORMAT);
    
    WMSMapRequestBean bean = new WMSMapRequestBean(mapBean, styleList, mimeType);
    
    // transparency
    String transparency = (String) requestMap.get(PARAM_TRANSPARENT);
    if (transparency != null) {
      // Any value other than "TRUE", ignoring case, sets transparency to false.
      bean.setTransparency(transparency.equalsIgnoreCase("TRUE"));
    }
    
    // bgcolor
    String bgcolor = (String) requestMap.get(PARAM_BGCOLOR);
    if (bgcolor != null) {
      bean.setBGColor(bgcolor);
    }
    
    return bean;
  }

  /**
   * Tokenize the passed String. If there are multiple occurrances of the 
   * same delimter, then empty Strings will be created in the <code>List</code>
   * for each multiple occurance except the first one. In other words the following 
   * line of code:
   * <CODE>
   * List list = tokenize("Hello,,World,,,,Hola,Bonjour", ',');
   * </CODE>
   * will return a list with the following elements:
   * <CODE>
   * { "Hello", "", "World", "", "", "", "Hola", "Bonjour" }
   * </CODE>
   * @param str the String to tokenize
   * @param delim the delimiter to use to split the Strings
   * @return a new List containing the tokenized strings
   */
  private static List tokenize(String str, char delim) {
	List list = new ArrayList();
	// An empty input gives an empty list, not a list holding one empty string.
	if (str.length() == 0) {
	  return list;
	}
	String delimStr = String.valueOf(delim);
	// The delimiters are returned as tokens so that consecutive delimiters can be detected. For
	// example, "a,,b" gives {"a","","b"}, ",a" gives {"","a"}, and "a," gives {"a",""}.
	StringTokenizer tokenizer = new StringTokenizer(str, delimStr, true);
	String token = null;
	String lastToken = null;
	while (tokenizer.hasMoreTokens()) {
	  token = tokenizer.nextToken();
	  if (delimStr.equals(token)) {
		// We have a delimiter so check if the last token was also
		// a delimeter.  If so, then add an empty String.
		if (lastToken == null || delimStr.equals(lastToken)) {
		  list.add("");
		} // else do nothing
	  } else {
		// we have a token so add it to the list
		list.add(token);
	  }
	  // lastToken lets the next delimiter know whether it directly follows another delimiter.
	  lastToken = token;
	}
	// Check if we need to add another empty string if the last token
	// was a delimiter
		if (lastToken == null || delimStr.equals(token)) {
		  // A trailing delimiter adds one final empty element.
		  list.add("");
		}
	  return list;
	
  }
   
  /**
   * Returns a List of map request URL strings representing
   * the cohesively grouped layers within the provided List of Layers.
   *
   * @param layers the List of all layers to group
   * @param bounds the bounds of the map view
   * @param srs the spatial reference system
   * @param width the width of the map in pixels
   * @param height the height of the map in pixels
   * @param mimeType the image MIME type
   * @param bgColor the background color
   * @param supportServerSwitching whether consecutive layers with the
   * same url are grouped into one request
   * @return a List of map request strings representing
   * cohesively grouped layers
   * @throws WMSException if an error occurs while creating a request
   */
  public static List getMapRequestList(List layers, DoubleRect bounds,
	String srs, int width, int height, String mimeType, String bgColor, 
	boolean supportServerSwitching) 
		throws WMSException {
	  
	List requests = new ArrayList();
	
	for (int i = 0; i < layers.size(); i++) {
		
	    List requestLayers = new ArrayList();
	    List requestStyles = new ArrayList();

	    WMSLayer layer = (WMSLayer)layers.get(i);
		requestLayers.add(layer.getName());
		requestStyles.add(layer.getSelectedStyle().getName());

		boolean firstRequest = false;
		// Only the first group, started at index 0 through the grouping branch, can receive
		// bgColor. Every later request passes null and therefore comes out transparent.
		if (i == 0) {
			firstRequest = true;
		}

		/*
			Group this layer with the following layers that share its url.
			The last layer is only handled here when it has the same url
			as the previous layer, in which case it was already added to
			that layer's request and nothing more is added.
		*/
		if ( supportServerSwitching
			  && ( i != layers.size()-1
			      || ( i == layers.size()-1
				  && layers.size() > 1
			        && layer.getServerURL().equals(
				      ((WMSLayer)layers.get(i-1)).getServerURL()
				      ) 
				  )
			     ) ) {
				  
			// This scans forward over consecutive layers with the same server URL, using a
			// case-sensitive equals. With URLs A,A,B, layers 0 and 1 form one request and layer 2
			// is then handled on its own.
			int containedCount = i+1;
			
			while (containedCount < layers.size()) {
			
				WMSLayer tempLayer = (WMSLayer)layers.get(containedCount);
			
				// Layers that share the URL are added to the current request in list order.
				if ( layer.getServerURL().equals(tempLayer.getServerURL()) ) {
					  
				  requestLayers.add(tempLayer.getName());
				  requestStyles.add(tempLayer.getSelectedStyle().getName());
				  
				}
				/*
					Create the request, putting this layer and any
					layers on top of it that share the same url.
					Only the very first request gets the background color.
				*/
				if ( !layer.getServerURL().equals(tempLayer.getServerURL()) ||
					 
					 ( layer.getServerURL().equals(tempLayer.getServerURL()) &&
					   containedCount == layers.size()-1 
			         ) 
					) {
						
					// A group is emitted at the first layer whose URL differs, or when the scan
					// reaches the last layer.
					if (firstRequest) {
						requests.add(createRequestString(
							  requestLayers, 
							  requestStyles, 
							  layer.getServerURL(), 
								srs,
								bounds, 
								width, 
								height, 
								mimeType,
								bgColor
						 ));
						firstRequest = false;
					} else {
						requests.add(createRequestString(
							  requestLayers, 
							  requestStyles, 
							  layer.getServerURL(), 
								srs,
								bounds, 
								width, 
								height, 
								mimeType,
								null
						 ));
					}
						
					// After filling in the requests, set
					//the counter to the last layer we checked.
					
					i = containedCount-1;
					// i was set to containedCount-1, so the outer i++ resumes at the first layer
					// not included in this group.
					break;
				} // end if
			  
				// This keeps i on the last layer consumed, so the outer loop does not visit
				// grouped layers again.
				i = containedCount-1;
			    containedCount = containedCount + 1;
			} // end while	  
		}
		/*
			Add only this layer: server switching is off, or this is
			the last layer and its url differs from the previous one.
		*/
		else {
				  
				  	// Requests from this branch never carry a background color, so they are always
				  	// transparent.
				  	requests.add(createRequestString(
						  requestLayers, 
						  requestStyles, 
						  layer.getServerURL(), 
							srs,
							bounds, 
							width, 
							height, 
							mimeType,
							null
					 ));
		}
	} // end outmost loop
	return requests;
  }

  /**
   * Helper method to to create the map request string.
   */
  private static String createRequestString(List requestLayers, 
	List requestStyles, String layerURL, String srs,
	DoubleRect bounds, int width, int height, String mimeType, String bgColor) 
		throws WMSException {
			
	WMSMapBean mapBean = new WMSMapBean(requestLayers, srs, bounds, width, height);
	WMSMapRequestBean requestBean = new WMSMapRequestBean(mapBean, requestStyles, mimeType);
	
	// A background color makes the request opaque. Without one, the image is transparent so that
	// it can be overlaid on earlier requests.
	if ( bgColor != null ) {
		
		requestBean.setBGColor(bgColor);
		requestBean.setTransparency(false);
		 
	} else {
		
		requestBean.setTransparency(true);
	}
	
	// The query string is built first and then appended to the server URL.
	String requestStr = build(requestBean);
	StringBuffer buff  = new StringBuffer(layerURL);
	
	// if the url already has a query part, append to it
	if (layerURL.indexOf("?") > 0) {
		buff.append('&');
	} else {
		buff.append('?');
	}
	buff.append(requestStr);
	
	return buff.toString();
  }

    /**
     * Encode a URL component.
     *
     * @param urlComponent the URL component to encode
     * @param encodingScheme the scheme to use to encode with, must not be
     * null
     * @return the encoded string
     * @throws RuntimeException if the encoding scheme is not supported
     */
    private static final String encodeUrl(String urlComponent, String encodingScheme) {
        try {
            return URLEncoder.encode(urlComponent, encodingScheme);
        } catch (UnsupportedEncodingException e) {
            // UTF-8 is a charset every Java platform must support, so this exception is only
            // wrapped and not declared.
            throw new RuntimeException(e);
        }
    }

}
