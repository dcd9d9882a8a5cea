/*
 * Hands out one WMSServerConnection per exact URL string from a static cache. Each one wraps a
 * WMSServer, whose construction has already fetched and parsed the capabilities. getCapabilities
 * packages the parsed version, exception formats, layers and request types once. getMap appends
 * WMSRequestFactory's output to the server's map URL, fetches it with the same Basic credentials,
 * and decodes the body according to its content type. clearCache makes the next open for a URL
 * fetch capabilities again.
 */
package com.zalberio.wms.util;

import com.zalberio.graphics.image.ImageUtil;
import com.zalberio.mapj.MXJLog;
import com.zalberio.util.Base64;
import com.zalberio.xmlprot.XMLUtils;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.HashMap;
import java.util.Map;

import org.apache.commons.logging.Log;
import org.jdom.Document;
import org.jdom.JDOMException;
import org.jdom.input.SAXBuilder;

public final class WMSServerConnection
{
  private static final Log LOG = MXJLog.getLog(WMSServerConnection.class.getName());

  /**
   * This is a plain HashMap keyed by the exact URL string. open and clearCache take its lock to
   * read or change it, but open builds a connection outside the lock.
   */
  private static final Map CACHE = new HashMap();
  
  /**
   * URLs that differ in case or parameter order are separate entries. A constructor that throws
   * leaves no entry, so a later call tries again.
   */
  public static WMSServerConnection open(String url) throws IOException
  {
    WMSServerConnection conn;
    synchronized (CACHE)
    {
      conn = (WMSServerConnection) CACHE.get(url);
    }
    if (conn == null)
    {
      conn = new WMSServerConnection(url);
      synchronized (CACHE)
      {
        CACHE.put(url, conn);
      }
    }
    return conn;
  }
  
  public static void clearCache()
  {
    synchronized (CACHE)
    {
      CACHE.clear();
    }
  }
  
  private final WMSServer m_wmsServer;

  private WMSServerCapabilities m_capabilities;
  
  /**
   * Built on the first call and then reused, so a later setVersion on the server does not change
   * it.
   */
  public WMSServerCapabilities getCapabilities()
  {
    if (m_capabilities == null)
    {
      m_capabilities = new WMSServerCapabilities(m_wmsServer.getVersion(),
                                                 m_wmsServer.getExceptionFormats(),
                                                 m_wmsServer.getLayers(),
                                                 m_wmsServer.getRequestTypes());
    }
    return m_capabilities;
  }
  
  public WMSServer getServer()
  {
    return m_wmsServer;
  }
  
  /**
   * Private, so instances come only through open. IOException and RuntimeException from WMSServer
   * propagate to the caller.
   */
  private WMSServerConnection(String requestUrl) throws IOException
  {
    super();
    m_wmsServer = new WMSServer(requestUrl);
  }
  
  public BufferedImage getMap(WMSMapRequestBean mapRequestBean) throws IOException, WMSException
  {
    // Relies on the map URL ending in '?' or '&', as readCapabilitiesDocument arranges, so the
    // factory's output is appended directly.
    final String requestUrlString = m_wmsServer.getServerMapUrl().toString() + WMSRequestFactory.build(mapRequestBean);
    LOG.debug("Request: " + requestUrlString);
    URL requestUrl = new URL(requestUrlString);
    HttpURLConnection conn = (HttpURLConnection) requestUrl.openConnection();
    BufferedImage image;
    try
    {
      // The header must be set before getContentType below, which opens the connection.
      if (m_wmsServer.hasUsername())

      {
        String usernamePassword = m_wmsServer.getUsername() + ":" + m_wmsServer.getPassword();
        String encoding = Base64.encode(usernamePassword.getBytes());
        conn.setRequestProperty("Authorization", "Basic " + encoding);
      }
      conn.setDoOutput(true);
      conn.setDoInput(true);

      // May be null when the server sends no type, and a null type reaches the final branch.
      final String contentType = conn.getContentType();
      LOG.debug("contentType=" + contentType);
      InputStream is = conn.getInputStream();
      try
      {
        // The content type may carry parameters such as a charset, e.g. "text/xml; charset=UTF-8".
        if (contentType != null && (contentType.startsWith("application/vnd.ogc.se_xml") || contentType.startsWith("text/xml")))
        {
          Document report;
          try
          {
            final SAXBuilder builder = XMLUtils.createSAXBuilder(false);
            builder.setFeature("http://xml.org/sax/features/external-general-entities", false);
            builder.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
            builder.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
            report = builder.build(is);
          }
          catch (JDOMException e)
          {
            IOException ioe = new IOException();
            ioe.initCause(e);
            throw ioe;
          }
          throw new WMSException("Error getting map from " + m_wmsServer, report);
        }
        else if (contentType != null && contentType.startsWith("text/plain"))
        {
          // The content type may carry a charset, e.g. "text/plain; charset=UTF-8".
          String encoding;
          // Example: "text/plain; charset=UTF-8; x=y" is cut to " charset=UTF-8", and the text
          // after '=' gives UTF-8. Without a charset, ISO-8859-1 is used. The whole body is then
          // read and thrown as the RuntimeException message.
          final int charsetIndex = contentType.indexOf("; charset");
          if (charsetIndex == -1)
          {
            encoding = "iso-8859-1";
          }
          else
          {
            String charsetParameter = contentType.substring(charsetIndex + 1);
            final int separatorIndex = charsetParameter.indexOf(';');
            if (separatorIndex != -1)
            {
              charsetParameter = charsetParameter.substring(0, separatorIndex);
            }
            encoding = charsetParameter.substring(charsetParameter.indexOf('=') + 1).trim(); 
          }
          ByteArrayOutputStream baos = new ByteArrayOutputStream();
          byte[] buffer = new byte[8192];
          int bytesRead;
          while ((bytesRead = is.read(buffer)) != -1)
          {
            baos.write(buffer, 0, bytesRead);
          }
          String errorMessage = new String(baos.toByteArray(), encoding);
          throw new RuntimeException(errorMessage);
        }
        else if ("application/vnd.ogc.se_blank".equals(contentType) || "application/vnd.ogc.se_inimage".equals(contentType))
        {
          // Blank/inline exception responses are decoded as the requested MIME type.
          image = ImageUtil.getImageByMimeType(is, mapRequestBean.getMIMEType());
        }
        else
        {
          // The blank and in-image checks above match exactly, so those types sent with parameters
          // are decoded here by their own content type.
          image = ImageUtil.getImageByMimeType(is, contentType);
        }
      }
      finally
      {
        is.close();
      }
    }
    finally
    {
      // Disconnects after the stream is closed, whether decoding succeeded or threw.
      conn.disconnect();
    }
    return image;
  }

}
