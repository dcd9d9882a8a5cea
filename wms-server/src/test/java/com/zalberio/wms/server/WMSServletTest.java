/*
 * Exercises WMSServlet over real HTTP, mostly against one EmbeddedWMS shared by the class. Tests
 * that need extra init parameters, or that write files into the web application folder, start
 * their own instance and stop it in a finally block. get() asserts status 200 and records the
 * Content-Type of the latest response in m_contentType, so checks on it must come after the call
 * they concern. image(), xml(), errorCode() and featureInfo() build on get(). layers() and texts()
 * turn responses into maps and strings, and pixel colours are compared with alpha masked off.
 */
package com.zalberio.wms.server;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import javax.imageio.ImageIO;

import org.eclipse.jetty.util.IO;
import org.jdom.Document;
import org.jdom.Element;
import org.jdom.filter.ElementFilter;
import org.jdom.input.SAXBuilder;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Runs the WMS requests over HTTP against the two servlets of web.xml, serving the sample named
 * resources (see stubs/namedres). The maps cover BBOX -10,35,25,56 at 0.1 degree per pixel, where
 * pixel (112,87) lies in France and in the French population bar, (123,71) in Paris and (10,10)
 * in no feature.
 */
public class WMSServletTest
{
    /**
     * 350 pixels over 35 degrees and 210 over 21 degrees give 0.1 degree per pixel; with row 0 at
     * the top, pixel (112,87) is at longitude -10+11.2=1.2 and latitude 56-8.7=47.3.
     */
    private static final String MAP = "?SERVICE=WMS&VERSION=1.1.1&REQUEST=GetMap&SRS=EPSG:4326&BBOX=-10,35,25,56&WIDTH=350&HEIGHT=210&FORMAT=image/png";
    /**
     * Holds no LAYERS or QUERY_LAYERS, which callers append; X=123,Y=71 is the Paris pixel, at
     * longitude 2.3 and latitude 48.9.
     */
    private static final String INFO = "?REQUEST=GetFeatureInfo&SRS=EPSG:4326&BBOX=-10,35,25,56&WIDTH=350&HEIGHT=210&X=123&Y=71";
    /**
     * Countries come first and cities second, so the cities are drawn on top.
     */
    private static final String VECTOR = "&LAYERS=base/world/countries,base/world/cities";
    /**
     * These are 24-bit RGB values, compared with rgb() results whose alpha byte is dropped.
     */
    private static final int TAN = 0xE0D2A8, BLACK = 0, WHITE = 0xFFFFFF, RED = 0xFF0000, BLUE = 0x0000FF, BAR = 0x3060C0;

    private static EmbeddedWMS s_wms;

    /**
     * Overwritten by every get(); it holds only the Content-Type of the latest response.
     */
    private String m_contentType;

    @BeforeClass
    public static void startServer() throws Exception
    {
        s_wms = EmbeddedWMS.start(null);
    }

    @AfterClass
    public static void stopServer() throws Exception
    {
        s_wms.stop();
    }

    private byte[] get(String url) throws Exception
    {
        HttpURLConnection conn = (HttpURLConnection)new URL(url).openConnection();
        // The status is asserted before reading, so service exception reports are expected with
        // status 200 as well.
        assertEquals(200, conn.getResponseCode());
        m_contentType = conn.getContentType();
        InputStream in = conn.getInputStream();
        try
        {
            // Reads the whole body; the finally block closes the stream even if reading fails.
            return IO.readBytes(in);
        }
        finally
        {
            in.close();
        }
    }

    private BufferedImage image(String url) throws Exception
    {
        // ImageIO.read returns null when no reader recognises the bytes, such as an XML error
        // report; the assertion message then shows the content type received.
        BufferedImage image = ImageIO.read(new ByteArrayInputStream(get(url)));
        assertNotNull(url + " gives " + m_contentType, image);
        return image;
    }

    private static int rgb(BufferedImage image, int x, int y)
    {
        // Masking off the alpha byte lets opaque pixels be compared with the plain RGB constants.
        return image.getRGB(x, y) & 0xFFFFFF;
    }

    private Element xml(String url) throws Exception
    {
        byte[] b = get(url);
        SAXBuilder builder = new SAXBuilder();
        // Turns off the Xerces feature that loads external DTDs, so a DOCTYPE in the capabilities
        // is parsed without fetching its DTD.
        builder.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
        Document doc = builder.build(new ByteArrayInputStream(b));
        return doc.getRootElement();
    }

    private Document capabilities(EmbeddedWMS wms) throws Exception
    {
        // Returns the whole Document, not just the root, so that callers can inspect the DOCTYPE.
        return xml(wms.getFullUrl() + "?SERVICE=WMS&REQUEST=GetCapabilities").getDocument();
    }

    /** @return the named layers, name to Layer element */
    private static Map layers(Document capabilities)
    {
        Map layers = new HashMap();
        for (Iterator it = capabilities.getDescendants(new ElementFilter("Layer")); it.hasNext();)
        {
            Element layer = (Element)it.next();
            // Group layers that have only a Title are skipped; if a name is repeated, the last
            // Layer with it wins.
            if (layer.getChild("Name") != null)
                layers.put(layer.getChildText("Name"), layer);
        }
        return layers;
    }

    /** @return the text of each element, or of its child of that name */
    private static String texts(List elements, String child)
    {
        List texts = new ArrayList();
        for (Iterator it = elements.iterator(); it.hasNext();)
        {
            Element e = (Element)it.next();
            // A null child name takes the element's own trimmed text; a missing child adds null,
            // shown as "null".
            texts.add(child == null? e.getTextTrim(): e.getChildText(child));
        }
        // List.toString gives the "[a, b]" form that the assertions compare against.
        return texts.toString();
    }

    /** @return the code of the single ServiceException, or "" when it has none */
    private String errorCode(String url) throws Exception
    {
        Element report = xml(url);
        assertEquals("application/vnd.ogc.se_xml", m_contentType);
        assertEquals("ServiceExceptionReport", report.getName());
        // Exactly one ServiceException is required; its code attribute may be missing, which gives
        // "".
        assertEquals(1, report.getChildren("ServiceException").size());
        String code = report.getChild("ServiceException").getAttributeValue("code");
        return code == null? "": code;
    }

    /** @return the NAME attribute of each feature, grouped by feature set */
    private String featureInfo(EmbeddedWMS wms, String params) throws Exception
    {
        // Gives one "table: feature feature;" group per feature set, e.g. "base/world/cities:
        // Paris;".
        Element list = xml(wms.getFullUrl() + INFO + params);
        assertEquals("AnnFeatureSetList", list.getName());
        StringBuffer sb = new StringBuffer();
        for (Iterator sets = list.getChildren("AnnFeatureSet").iterator(); sets.hasNext();)
        {
            Element set = (Element)sets.next();
            sb.append(set.getChild("TableInfo").getAttributeValue("name")).append(':');
            for (Iterator f = set.getChildren("Feature").iterator(); f.hasNext();)
                sb.append(' ').append(((Element)((Element)f.next()).getChildren("Attribute").get(0)).getText());
            sb.append(';');
        }
        return sb.toString();
    }

    @Test
    public void getCapabilitiesDescribesServiceRequestsStylesAndLayers() throws Exception
    {
        Document doc = capabilities(s_wms);
        assertEquals("WMT_MS_Capabilities", doc.getDocType().getElementName());
        Element root = doc.getRootElement();
        assertEquals("1.1.1", root.getAttributeValue("version"));
        assertEquals("OGC:WMS", root.getChild("Service").getChildText("Name"));
        Element capability = root.getChild("Capability");
        Element request = capability.getChild("Request");
        assertEquals("[image/gif, image/jpeg, image/jpg, image/png]", texts(request.getChild("GetMap").getChildren("Format"), null));
        assertEquals("[text/xml]", texts(request.getChild("GetFeatureInfo").getChildren("Format"), null));
        // The GetMap online resource is the full servlet URL followed by "?", in the xlink href
        // attribute.
        assertEquals(s_wms.getFullUrl() + "?", request.getChild("GetMap").getChild("DCPType").getChild("HTTP").getChild("Get")
            .getChild("OnlineResource").getAttributeValue("href", org.jdom.Namespace.getNamespace("http://www.w3.org/1999/xlink")));
        assertEquals(3, capability.getChild("Exception").getChildren("Format").size());
        Element top = capability.getChild("Layer");
        // The two styles sit on the top layer; their names carry the base/ prefix and their titles
        // do not.
        assertEquals("[base/styles/blue, base/styles/red]", texts(top.getChildren("Style"), "Name"));
        assertEquals("[blue, red]", texts(top.getChildren("Style"), "Title"));

        List groups = top.getChildren("Layer");
        assertEquals("[FeatureLayers, RasterLayers, AnalysisLayers]", texts(groups, "Title"));
        Map layers = layers(doc);
        // Exactly four named layers: the countries, the cities, raster/basemap and
        // analysis/population.
        assertEquals(4, layers.size());
        Element countries = (Element)layers.get("base/world/countries");
        assertEquals("countries", countries.getChildText("Title"));
        assertEquals("1", countries.getAttributeValue("queryable"));
        Element box = countries.getChild("LatLonBoundingBox");
        assertEquals(-9.5, Double.parseDouble(box.getAttributeValue("minx")), 1e-9);
        assertEquals(55, Double.parseDouble(box.getAttributeValue("maxy")), 1e-9);
        // Checks the SRS list of the FeatureLayers group.
        assertTrue(texts(((Element)groups.get(0)).getChildren("SRS"), null).contains("EPSG:4326"));
        Element raster = (Element)layers.get("raster/basemap");
        assertEquals("[EPSG:4326]", texts(raster.getChildren("SRS"), null));
        // The analysis layer is listed but not queryable.
        assertEquals("0", ((Element)layers.get("analysis/population")).getAttributeValue("queryable"));
    }

    @Test
    public void getMapDrawsTheLayersInTheRequestedImage() throws Exception
    {
        // "STYLES=," gives one empty style for each of the two layers.
        BufferedImage image = image(s_wms.getFullUrl() + MAP + VECTOR + "&STYLES=,");
        assertEquals("image/png", m_contentType);
        assertEquals(350, image.getWidth());
        assertEquals(210, image.getHeight());
        assertEquals(TAN, rgb(image, 112, 87));
        assertEquals(BLACK, rgb(image, 123, 71));
        assertEquals(WHITE, rgb(image, 10, 10));

        // A single empty STYLES value for two layers is accepted too; BGCOLOR fills the pixel that
        // no feature covers.
        image = image(s_wms.getFullUrl() + MAP.replace("image/png", "image/gif") + VECTOR + "&STYLES=&BGCOLOR=0x00FF00");
        assertEquals("image/gif", m_contentType);
        assertEquals(0x00FF00, rgb(image, 10, 10));
        image = image(s_wms.getFullUrl() + MAP + VECTOR + "&STYLES=&TRANSPARENT=TRUE");
        // The unsigned shift takes the alpha byte; a signed shift of an opaque pixel would give
        // -1, not 0xFF.
        assertEquals(0, image.getRGB(10, 10) >>> 24);
        assertEquals(0xFF, image.getRGB(112, 87) >>> 24);
    }

    @Test
    public void getMapDrawsLayersFromFirstAtTheBottomToLastOnTop() throws Exception
    {
        // With population drawn last its bar covers the country at (112,87); with the order
        // reversed the country's colour shows.
        assertEquals(BAR, rgb(image(s_wms.getFullUrl() + MAP + "&LAYERS=base/world/countries,analysis/population&STYLES="), 112, 87));
        assertEquals(TAN, rgb(image(s_wms.getFullUrl() + MAP + "&LAYERS=analysis/population,base/world/countries&STYLES="), 112, 87));
    }

    @Test
    public void getMapStylesOverrideTheColoursOfTheLayerAtTheSameIndex() throws Exception
    {
        // The red style applies only to the first layer, so the city on top stays black.
        BufferedImage image = image(s_wms.getFullUrl() + MAP + VECTOR + "&STYLES=base/styles/red,");
        assertEquals(RED, rgb(image, 112, 87));
        assertEquals(BLACK, rgb(image, 123, 71));
        // The blue style applies only to the second layer, so the country keeps its own colour.
        image = image(s_wms.getFullUrl() + MAP + VECTOR + "&STYLES=,base/styles/blue");
        assertEquals(TAN, rgb(image, 112, 87));
        assertEquals(BLUE, rgb(image, 123, 71));
    }

    @Test
    public void getMapOfTheCascadedRasterLayerShowsTheBaseWMSImage() throws Exception
    {
        // The same two layers fetched straight from the base WMS are the reference for each of the
        // 73,500 pixels of the cascaded image.
        BufferedImage base = image(s_wms.getBaseUrl() + MAP + "&LAYERS=world/countries,world/cities&STYLES=,");
        BufferedImage cascaded = image(s_wms.getFullUrl() + MAP + "&LAYERS=raster/basemap&STYLES=");
        assertEquals(TAN, rgb(cascaded, 112, 87));
        for (int y = 0; y < 210; y++)
            for (int x = 0; x < 350; x++)
                assertEquals(x + "," + y, rgb(base, x, y), rgb(cascaded, x, y));
        // the provider asks the base WMS for a transparent image
        cascaded = image(s_wms.getFullUrl() + MAP + "&LAYERS=raster/basemap&STYLES=&TRANSPARENT=TRUE");
        assertEquals(0, cascaded.getRGB(10, 10) >>> 24);
        assertEquals(0xFF, cascaded.getRGB(112, 87) >>> 24);
    }

    @Test
    public void getFeatureInfoListsTheFeaturesUnderThePixelUpToFeatureCount() throws Exception
    {
        // The cities set comes first although QUERY_LAYERS lists the countries first, so the top
        // layer is reported first.
        assertEquals("base/world/cities: Paris;base/world/countries: France;", featureInfo(s_wms, VECTOR + "&QUERY_LAYERS=base/world/countries,base/world/cities&FEATURE_COUNT=5"));
        assertEquals("text/xml", m_contentType);
        // without FEATURE_COUNT one feature, from the top layer
        assertEquals("base/world/cities: Paris;", featureInfo(s_wms, VECTOR + "&QUERY_LAYERS=base/world/countries,base/world/cities"));
        assertEquals("base/world/countries: France;", featureInfo(s_wms, VECTOR + "&QUERY_LAYERS=base/world/countries&FEATURE_COUNT=5"));
    }

    @Test
    public void getFeatureInfoGivesGeometryExceptForLayersSwitchedOff() throws Exception
    {
        // GetFeatureInfoGeometry.properties among the test resources sets base/world/cities=false
        List sets = xml(s_wms.getFullUrl() + INFO + VECTOR + "&QUERY_LAYERS=base/world/countries,base/world/cities&FEATURE_COUNT=5").getChildren("AnnFeatureSet");
        // The feature sets come in the same order as in the previous test, cities then countries.
        Element paris = ((Element)sets.get(0)).getChild("Feature");
        assertEquals("Paris", paris.getChildText("Attribute"));
        assertNull(paris.getChild("Geometry"));
        Element france = ((Element)sets.get(1)).getChild("Feature").getChild("Geometry");
        // The France geometry is checked through the four bounding attributes of its Geometry
        // element.
        assertEquals("[-5.0, 43.5, 7.5, 51.0]", Arrays.asList(new String[] {france.getAttributeValue("xmin"),
            france.getAttributeValue("ymin"), france.getAttributeValue("xmax"), france.getAttributeValue("ymax")}).toString());
    }

    @Test
    public void errorsGiveAServiceExceptionReportWithTheirCode() throws Exception
    {
        String url = s_wms.getFullUrl() + MAP;
        // Each invalid parameter gives its own code; a missing STYLES or an unsupported request
        // gives a report with no code.
        assertEquals("LayerNotDefined", errorCode(url + "&LAYERS=base/world/rivers&STYLES="));
        assertEquals("StyleNotDefined", errorCode(url + VECTOR + "&STYLES=base/styles/green,"));
        assertEquals("InvalidSRS", errorCode(url.replace("EPSG:4326", "EPSG:9999") + VECTOR + "&STYLES="));
        assertEquals("InvalidSRS", errorCode(s_wms.getFullUrl() + INFO.replace("EPSG:4326", "EPSG:9999") + VECTOR + "&QUERY_LAYERS=base/world/cities"));
        assertEquals("InvalidFormat", errorCode(url.replace("image/png", "image/tiff") + VECTOR + "&STYLES="));
        assertEquals("", errorCode(url + VECTOR)); // STYLES missing
        assertEquals("", errorCode(s_wms.getFullUrl() + "?REQUEST=GetLegendGraphic"));
    }

    @Test
    public void errorsGiveAnImageWhenTheExceptionsParameterAsksForOne() throws Exception
    {
        // The URL ends with a prefix that the calls below complete to "blank" or "inimage".
        String url = s_wms.getFullUrl() + MAP + "&LAYERS=base/world/rivers&STYLES=&BGCOLOR=0x00FF00&EXCEPTIONS=application/vnd.ogc.se_";
        BufferedImage blank = image(url + "blank");
        assertEquals("image/png", m_contentType);
        assertEquals(350, blank.getWidth());
        // The blank error image is filled entirely with the BGCOLOR.
        for (int y = 0; y < 210; y++)
            for (int x = 0; x < 350; x++)
                assertEquals(0x00FF00, rgb(blank, x, y));
        BufferedImage text = image(url + "inimage");
        assertEquals(210, text.getHeight());
        boolean drawn = false;
        for (int y = 0; y < 210; y++)
            for (int x = 0; x < 350; x++)
                drawn |= rgb(text, x, y) != 0x00FF00;
        assertTrue("the message is drawn", drawn);
    }

    @Test
    public void disableFeatureInfoRefusesGetFeatureInfo() throws Exception
    {
        Map params = new HashMap();
        params.put("disableFeatureInfo", "true");
        // EmbeddedWMS adds the extra parameters only to the servlet named "wms", so /wms refuses
        // feature info while the base WMS is left unchanged.
        EmbeddedWMS wms = EmbeddedWMS.start(params);
        try
        {
            assertEquals("LayerNotQueryable", errorCode(wms.getFullUrl() + INFO + VECTOR + "&QUERY_LAYERS=base/world/cities"));
            Document doc = capabilities(wms);
            // The GetFeatureInfo request disappears from the capabilities, and layers that were
            // queryable are reported as not queryable.
            assertNull(doc.getRootElement().getChild("Capability").getChild("Request").getChild("GetFeatureInfo"));
            assertEquals("0", ((Element)layers(doc).get("base/world/cities")).getAttributeValue("queryable"));
        }
        finally
        {
            wms.stop();
        }
    }

    @Test
    public void debugShowsTheStatusPageWithTheInitParameters() throws Exception
    {
        // With debug=1 an HTML status page is returned even though REQUEST=GetMap is given.
        String page = new String(get(s_wms.getFullUrl() + "?debug=1&REQUEST=GetMap"), StandardCharsets.UTF_8);
        assertTrue(m_contentType, m_contentType.startsWith("text/html"));
        assertTrue(page, page.contains("Web Mapping Service"));
        assertTrue(page, page.contains("providerURL"));
        // The providerURL points into the copied "namedres" folder, so the page shows that
        // folder's name.
        assertTrue(page, page.contains(s_wms.getResourceDir().getName()));
    }

    @Test
    public void createCapabilitiesXMLWritesTheResponseToItsFileAndServesItForMaxAge() throws Exception
    {
        Map params = new HashMap();
        params.put("createCapabilitiesXML", "true");
        params.put("maxAgeOfCapabilitiesXML", "1");
        params.put("includedoctypecapabilityresponse", "false");
        EmbeddedWMS wms = EmbeddedWMS.start(params);
        try
        {
            // service.xml is written before the first GetCapabilities so that the generated
            // response takes its Title from it.
            Files.write(new File(wms.getWebInf(), "service.xml").toPath(),
                "<Service><Name>OGC:WMS</Name><Title>Sample maps</Title></Service>".getBytes(StandardCharsets.UTF_8));
            String response = new String(get(wms.getFullUrl() + "?REQUEST=GetCapabilities"), StandardCharsets.UTF_8);
            File file = new File(wms.getWebInf(), "capabilities.xml");
            // The text served is the same as what was written to capabilities.xml.
            assertEquals(response, new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8));
            assertFalse(response.contains("DOCTYPE"));
            assertTrue(response.contains("<Title>Sample maps</Title>"));
            // a layer that the test adds is not listed within the hour
            Files.copy(new File(wms.getResourceDir(), "base/world/cities.xml").toPath(),
                new File(wms.getResourceDir(), "base/world/rivers.xml").toPath());
            // Copying cities.xml creates a new named resource, yet the capabilities still served
            // are the ones generated earlier.
            assertFalse(layers(capabilities(wms)).containsKey("base/world/rivers"));
        }
        finally
        {
            wms.stop();
        }
    }

    @Test
    public void anExistingCapabilitiesFileIsServedAndReloadedWhenItChanges() throws Exception
    {
        EmbeddedWMS wms = EmbeddedWMS.start(null);
        try
        {
            File file = new File(wms.getWebInf(), "capabilities.xml");
            // Written before the first request, so the servlet serves this file instead of
            // building a response.
            Files.write(file.toPath(), "<WMT_MS_Capabilities version=\"1.1.1\"><Service><Title>one</Title></Service></WMT_MS_Capabilities>".getBytes(StandardCharsets.UTF_8));
            assertEquals("one", capabilities(wms).getRootElement().getChild("Service").getChildText("Title"));
            Files.write(file.toPath(), "<WMT_MS_Capabilities version=\"1.1.1\"><Service><Title>two</Title></Service></WMT_MS_Capabilities>".getBytes(StandardCharsets.UTF_8));
            // Moving the modification time 2 seconds ahead makes the rewrite visible, even where a
            // rewrite within the same second would keep the old timestamp.
            file.setLastModified(file.lastModified() + 2000);
            assertEquals("two", capabilities(wms).getRootElement().getChild("Service").getChildText("Title"));
            // a file that cannot be read gives the response built from the named resources
            Files.write(file.toPath(), "<WMT_MS_Capabilities".getBytes(StandardCharsets.UTF_8));
            // Writing sets the time to about now, so 4 seconds are added to stay ahead of the time
            // set earlier.
            file.setLastModified(file.lastModified() + 4000);
            // The truncated file cannot be parsed, so the response is built from the named
            // resources and lists the countries layer.
            assertTrue(layers(capabilities(wms)).containsKey("base/world/countries"));
        }
        finally
        {
            wms.stop();
        }
    }
}
