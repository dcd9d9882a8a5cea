/*
 * Tests the WMS client classes against the project's WMS servlets, which run in an embedded server
 * started once for the whole class. One test puts a Jetty servlet in front of that server. The
 * servlet records the Authorization header and query string of each request the client sends, and
 * rewrites the capabilities so that GetMap calls come back through it as well. The other tests
 * call the embedded server directly to check how images are decoded and how service exception
 * reports are handled. The static fields carry values from the front servlet's thread to the test
 * body.
 */
package com.zalberio.wms.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.zalberio.util.DoubleRect;
import com.zalberio.wms.server.EmbeddedWMS;

import java.awt.image.BufferedImage;
import java.io.InputStream;
import java.net.URL;
import java.net.URLConnection;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;

import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.ServerConnector;
import org.eclipse.jetty.servlet.ServletContextHandler;
import org.eclipse.jetty.servlet.ServletHolder;
import org.eclipse.jetty.util.IO;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The WMS client (WMSServerConnection, WMSServer) against the project's servlets in an embedded
 * container.
 */
public class WMSClientTest
{
    /**
     * Started before the first test and stopped after the last, so every test shares it and reads
     * its base URL.
     */
    private static EmbeddedWMS s_wms;
    /**
     * Overwritten by the front servlet on each request, so after a call it holds only the last
     * request's header.
     */
    private static String s_authorization;
    private static String s_query;

    @BeforeClass
    public static void start() throws Exception
    {
        s_wms = EmbeddedWMS.start(null);
    }

    @AfterClass
    public static void stop() throws Exception
    {
        s_wms.stop();
    }

    @Test
    public void sendsTheUrlsUserInfoAsBasicAuthenticationAndKeepsItsQuery() throws Exception
    {
        // A small servlet in front of the base WMS notes the Authorization header and the query,
        // hands on, points the capabilities' GetMap address back at itself and gives XML a charset.
        Server front = new Server();
        // No port is set, so Jetty binds a free port at start, and getLocalPort is read only after
        // front.start().
        final ServerConnector connector = new ServerConnector(front);
        connector.setHost("localhost");
        front.addConnector(connector);
        ServletContextHandler context = new ServletContextHandler();
        context.addServlet(new ServletHolder(new HttpServlet()
        {
            protected void doGet(HttpServletRequest req, HttpServletResponse res) throws java.io.IOException
            {
                s_authorization = req.getHeader("Authorization");
                s_query = req.getQueryString();
                // Forwards with the same query but without the Authorization header, so the base
                // server never sees the credentials.
                URLConnection c = new URL(s_wms.getBaseUrl() + "?" + s_query).openConnection();
                res.setContentType(c.getContentType());
                InputStream in = c.getInputStream();
                byte[] b = IO.readBytes(in);
                in.close();
                // Only XML responses, such as capabilities and exception reports, are rewritten,
                // while images pass through byte for byte. Replacing the base URL with the front
                // URL makes the client send its GetMap back through this servlet.
                if (c.getContentType().indexOf("xml") != -1)
                {
                    res.setContentType(c.getContentType() + "; charset=UTF-8");
                    b = new String(b, StandardCharsets.UTF_8).replace(s_wms.getBaseUrl(),
                        "http://localhost:" + connector.getLocalPort() + "/wms").getBytes(StandardCharsets.UTF_8);
                }
                res.getOutputStream().write(b);
            }
        }), "/*");
        front.setHandler(context);
        front.start();
        try
        {
            String frontUrl = "http://localhost:" + connector.getLocalPort() + "/wms";
            // The user info has a second colon, and the expected header encodes all of
            // "bob:se:cret", so the client must not cut the password at that colon.
            String basic = "Basic " + java.util.Base64.getEncoder().encodeToString("bob:se:cret".getBytes(StandardCharsets.UTF_8));
            WMSServerConnection connection = WMSServerConnection.open("http://bob:se:cret@localhost:" + connector.getLocalPort() + "/wms?map=x");
            WMSServer server = connection.getServer();
            assertEquals(basic, s_authorization);
            // The query from the opened URL must come first, followed by "&" and the
            // GetCapabilities parameters that WMSServer appends.
            assertTrue(s_query, s_query.startsWith("map=x&"));

            assertEquals("1.1.1", server.getVersion());
            assertEquals("Contoso Contoso Mapping Ltd. Map Server", server.getTitle());
            // Index 1 relies on GetMap being the second child of Request, since WMSServer keeps
            // the order of the document.
            WMSRequestType getMap = (WMSRequestType)server.getRequestTypes().get(1);
            assertEquals("GetMap", getMap.getType());
            assertTrue(getMap.isFormatSupported("image/png"));
            // The advertised href already contains "?map=x", so WMSServer appends "&" rather than
            // "?".
            assertEquals(frontUrl + "?map=x&", server.getServerMapUrl().toString());
            WMSLayer countries = layer(server.getLayers(), "world/countries");
            assertEquals("countries", countries.getTitle());
            assertTrue(countries.getSrs().contains("EPSG:3857"));
            assertBox(new DoubleRect(-9.5, 36, 24, 55), countries.getLatLongBoundingBox());
            assertNotNull(layer(server.getLayers(), "world/cities"));

            // Cleared so the next check proves that the GetMap request carried the header itself.
            s_authorization = null;
            WMSMapBean map = new WMSMapBean(Arrays.asList(new String[] {"world/countries"}), "EPSG:4326",
                new DoubleRect(-10, 35, 25, 55), 70, 40);
            WMSMapRequestBean request = new WMSMapRequestBean(map, Arrays.asList(new String[] {""}), "image/png");
            assertEquals(70, connection.getMap(request).getWidth());
            assertEquals(basic, s_authorization);
            assertEquals("map=x&" + WMSRequestFactory.build(request), s_query);

            // An unknown layer through the front servlet checks that an exception report still
            // reaches the client as a WMSException.
            map = new WMSMapBean(Arrays.asList(new String[] {"world/nowhere"}), "EPSG:4326", new DoubleRect(-10, 35, 25, 55), 70, 40);
            try
            {
                connection.getMap(new WMSMapRequestBean(map, Arrays.asList(new String[] {""}), "image/png"));
                fail();
            }
            catch (WMSException e)
            {
                assertEquals("LayerNotDefined", e.getCodes()[0]);
            }
        }
        finally
        {
            // Stopped even when an assertion fails, so the front server never outlives the test.
            front.stop();
        }
    }

    @Test
    public void getMapReturnsTheImage() throws Exception
    {
        WMSServerConnection connection = WMSServerConnection.open(s_wms.getBaseUrl());
        WMSMapBean map = new WMSMapBean(Arrays.asList(new String[] {"world/countries", "world/cities"}), "EPSG:4326",
            new DoubleRect(-10, 35, 25, 55), 70, 40);
        // Styles pair with layers by position: "styles/red" goes with countries and the empty name
        // with cities.
        BufferedImage image = connection.getMap(new WMSMapRequestBean(map, Arrays.asList(new String[] {"styles/red", ""}), "image/png"));
        assertEquals(70, image.getWidth());
        // Spanning 35 degrees over 70 pixels and 20 over 40, each pixel is 0.5 degrees, so pixel
        // (14, 30) below is longitude -10 + 14*0.5 = -3 and latitude 55 - 30*0.5 = 40.
        assertEquals(40, image.getHeight());
        // Inside Spain (-3, 40), drawn in the red style
        assertEquals(0xFF0000, image.getRGB(14, 30) & 0xFFFFFF);
    }

    @Test
    public void getMapTurnsAServiceExceptionReportIntoAWMSException() throws Exception
    {
        WMSServerConnection connection = WMSServerConnection.open(s_wms.getBaseUrl());
        WMSMapBean map = new WMSMapBean(Arrays.asList(new String[] {"world/nowhere"}), "EPSG:4326",
            new DoubleRect(-10, 35, 25, 55), 70, 40);
        try
        {
            connection.getMap(new WMSMapRequestBean(map, Arrays.asList(new String[] {""}), "image/png"));
            fail();
        }
        catch (WMSException e)
        {
            // The message text and code both come from the report the server returned.
            assertEquals(Arrays.asList(new String[] {"Layer (world/nowhere) not defined."}), Arrays.asList(e.getMessages()));
            assertEquals("LayerNotDefined", e.getCodes()[0]);
        }
    }

    /**
     * Returns the first layer with an equal name, or null when none matches.
     */
    private static WMSLayer layer(List layers, String name)
    {
        for (Iterator it = layers.iterator(); it.hasNext();)
        {
            WMSLayer layer = (WMSLayer)it.next();
            if (name.equals(layer.getName()))
            {
                return layer;
            }
        }
        return null;
    }

    /**
     * Each of the four coordinates may differ by up to 1e-6, which absorbs rounding in the parsed
     * doubles.
     */
    public static void assertBox(DoubleRect expected, DoubleRect actual)
    {
        assertEquals(expected.xmin, actual.xmin, 1e-6);
        assertEquals(expected.ymin, actual.ymin, 1e-6);
        assertEquals(expected.xmax, actual.xmax, 1e-6);
        assertEquals(expected.ymax, actual.ymax, 1e-6);
    }
}
