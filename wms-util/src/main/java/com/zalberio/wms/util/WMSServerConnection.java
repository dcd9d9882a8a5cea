package com.zalberio.wms.util;

import com.zalberio.graphics.image.ImageUtil;
import com.zalberio.mapj.v;
import com.zalberio.xmlprot.XMLUtils;

import java.awt.image.BufferedImage;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.HashMap;
import java.util.Map;

import org.apache.commons.logging.Log;
import org.jdom.Document;
import org.jdom.input.SAXBuilder;

public class WMSServerConnection {

    private final static Log LOG = v.getLog(WMSServerConnection.class.getName());

    /**
     * Connections are cached by their exact URL string. open reads and fills this map under the
     * lock that clearCache takes, but builds a connection outside it.
     */
    private final static Map CACHE = new HashMap();
    private final WMSServer m_wmsServer;
    private WMSServerCapabilities m_capabilities;

    /**
     * Static factory method that opens the WMS connection.
     * @param wmsUrl - the base url of the WMS server
     * @return an open WMSServerConnection
     */
    public final static WMSServerConnection open(String wmsUrl) {
        // Only a successfully built connection is cached. If the WMSServer constructor throws,
        // nothing is stored, and the next call tries again.
        WMSServerConnection result;
        synchronized(CACHE) {
            result = (WMSServerConnection) CACHE.get(wmsUrl);
        }
        if (result == null) {
            result = new WMSServerConnection(wmsUrl);
            synchronized(CACHE) {
                CACHE.put(wmsUrl, result);
            }
        }
        return result;
    }

    /**
     * Clears the WMSServerConnection cache.
     */
    public final static void clearCache() {
        synchronized(CACHE) {
            CACHE.clear();
        }
    }

    private WMSServerConnection(String wmsUrl) {
        m_wmsServer = new WMSServer(wmsUrl);
    }

    /**
     * Get the capabilities for this WMS server
     * @return WMS capabilities in a WMSServerCapabilities object
     */
    public WMSServerCapabilities getCapabilities() {
    	// instantiate the capabilities if needed
    	if (m_capabilities == null) {
    		// Built lazily from the server's own lists. Because they are shared rather than
    		// copied, later changes to the server are visible here.
    		m_capabilities = new WMSServerCapabilities(
    				m_wmsServer.getVersion(), m_wmsServer.getExceptionFormats(),
    				m_wmsServer.getLayers(), m_wmsServer.getRequestTypes());
    	}
    	return m_capabilities;
    }

    /**
     * Method corresponds to the GetMap WMS request.
     * @param request request parameters
     * @return the requested raster
     * @throws WMSException
     * @throws IOException
     */
    public BufferedImage getMap(WMSMapRequestBean request) throws IOException, WMSException {
        // The stored GetMap URL already ends in "?" or "&", so the built parameters are appended
        // directly.
        String urlString = m_wmsServer.getServerMapUrl().toString();
        urlString += WMSRequestFactory.build(request);
        LOG.debug("Request: " + urlString);
        InputStream inputStream = null;
        URL url = new URL(urlString);

        HttpURLConnection connection = (HttpURLConnection) url.openConnection();
        connection.setDoOutput(true);
        connection.setDoInput(true);
        // Reading the content type sends the request. The stream opened next belongs to that same
        // response.
        String contentType = connection.getContentType();
        LOG.debug("contentType=" + contentType);
        try {
            LOG.debug("Opening input stream");
            inputStream = connection.getInputStream();
            String mimeType = request.getMIMEType();
            // An XML content type, with or without parameters such as a charset, means the server
            // sent an exception report instead of an image. It is parsed and always thrown as a
            // WMSException. A parse failure becomes a RuntimeException instead.
            if (contentType != null && (contentType.startsWith("application/vnd.ogc.se_xml") || contentType.startsWith("text/xml"))) {
                SAXBuilder builder = XMLUtils.createSAXBuilder(false);
                builder.setFeature("http://xml.org/sax/features/external-general-entities", false);
                builder.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
                builder.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
                Document report;
                try {
                    report = builder.build(inputStream);
                }
                catch (Throwable e) {
                    throw new RuntimeException(e);
                }
                throw new WMSException("Error getting map from " + m_wmsServer, report);
            }
            // For blank or in-image exception formats, the body is an image in the requested
            // format, so it is decoded using the request's MIME type.
            if ("application/vnd.ogc.se_blank".equals(contentType) || "application/vnd.ogc.se_inimage".equals(contentType)) {
                contentType = mimeType;
            }

            // read the real data from the input stream
            return ImageUtil.getImageByMimeType(inputStream, contentType);
        }
        finally {
            if (inputStream != null) {
                try {
                    LOG.debug("Closing input stream");
                    inputStream.close();
                }
                catch (Throwable t) { }
                inputStream = null;
            }
            // The connection is always disconnected after the stream is closed, even when decoding
            // or parsing threw.
            try {
                LOG.debug("Disconnecting from " + m_wmsServer);
                connection.disconnect();
            }
            catch (Throwable t) { }
            connection = null;
        }
    }


}
