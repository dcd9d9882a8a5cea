/*
 * Starts a local HTTP server that answers every request with a WMS 1.1.1 ServiceExceptionReport.
 * The test then checks that constructing a WMSServer against it throws a RuntimeException. The
 * cause must be a WMSException listing each ServiceException's text and code in report order.
 */
package com.zalberio.wms.util;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;

import org.junit.Test;

public class WMSExceptionTest
{
  /**
   * The first exception has a code and text padded with whitespace, which the client trims. The
   * second has no code, which comes back as null.
   */
  private static final String REPORT = "<?xml version=\"1.0\"?>\n"
      + "<!DOCTYPE ServiceExceptionReport SYSTEM \"http://schemas.opengis.net/wms/1.1.1/WMS_exception_1_1_1.dtd\">\n"
      + "<ServiceExceptionReport version=\"1.1.1\">\n"
      + "  <ServiceException code=\"LayerNotDefined\">\n    Unknown layer\n  </ServiceException>\n"
      + "  <ServiceException>Second</ServiceException>\n"
      + "</ServiceExceptionReport>\n";

  /**
   * A server that answers the capabilities request with an exception report: the client reports
   * the server's messages and codes.
   */
  @Test
  public void reportOfServerGivesMessagesAndCodes() throws Exception
  {
    // Port 0 lets the system pick a free port, which is read back below. Backlog 0 uses the system
    // default.
    HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
    server.createContext("/", new HttpHandler()
    {
      public void handle(HttpExchange exchange) throws IOException
      {
        byte[] body = REPORT.getBytes("UTF-8");
        exchange.getResponseHeaders().set("Content-Type", "application/vnd.ogc.se_xml");
        // The body length is known in advance, so it is sent as a fixed content length.
        exchange.sendResponseHeaders(200, body.length);
        OutputStream out = exchange.getResponseBody();
        out.write(body);
        out.close();
      }
    });
    server.start();
    try
    {
      // The handler on "/" also serves the "/wms" path. Reaching fail() would mean the report was
      // not treated as an error.
      new WMSServer("http://127.0.0.1:" + server.getAddress().getPort() + "/wms");
      fail();
    }
    catch (RuntimeException e)
    {
      WMSException wmsException = (WMSException) e.getCause();
      assertTrue(wmsException.getMessage(), wmsException.getMessage().startsWith("Error connecting to http://127.0.0.1:"));
      assertArrayEquals(new String[] { "Unknown layer", "Second" }, wmsException.getMessages());
      assertArrayEquals(new String[] { "LayerNotDefined", null }, wmsException.getCodes());
    }
    finally
    {
      // Stops the server without waiting for open exchanges.
      server.stop(0);
    }
  }
}
