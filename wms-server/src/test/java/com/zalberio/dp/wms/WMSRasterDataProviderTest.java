/*
 * Tests the WMS raster data provider and its layer XML handler against the base WMS of one
 * embedded server. The server is shared by every test: it starts in @BeforeClass and stops in
 * @AfterClass. Each test builds WMSRasterTableDescHelper descriptions from comma-separated layer
 * and style strings, split by list(). It then checks one of three things: the feature returned for
 * a rectangle, the table bounds that the provider works out, or a table written to query XML and
 * read back.
 */
package com.zalberio.dp.wms;

import static com.zalberio.wms.util.WMSClientTest.assertBox;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.zalberio.coordsys.CoordSys;
import com.zalberio.coordsys.CoordSysFactory;
import com.zalberio.coordsys.CoordTransform;
import com.zalberio.dp.DataProviderRef;
import com.zalberio.dp.FeatureSet;
import com.zalberio.dp.TableInfo;
import com.zalberio.dp.jai.MiJaiRaster;
import com.zalberio.util.DoubleRect;
import com.zalberio.wms.server.EmbeddedWMS;
import com.zalberio.wms.util.WMSLayer;
import com.zalberio.wms.util.WMSServerConnection;
import com.zalberio.xmlprot.mxtj.layerxmlhandlers.WMSRasterLayerXMLHandler;

import java.util.Arrays;
import java.util.Iterator;
import java.util.List;

import org.jdom.Element;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The WMS raster data provider and its layer XML handler against the project's base WMS in an
 * embedded container.
 */
public class WMSRasterDataProviderTest
{
    private static EmbeddedWMS s_wms;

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

    private static List list(String s)
    {
        // The limit of -1 keeps trailing empty strings, so "," gives two empty styles, one for
        // each of two layers; with the default limit "," would give an empty array. "" gives one
        // empty style either way.
        return Arrays.asList(s.split(",", -1));
    }

    @Test
    public void queryInRectReturnsTheRasterFeature() throws Exception
    {
        WMSRasterTableDescHelper table = new WMSRasterTableDescHelper("t", list("world/countries"), list(""), "EPSG:4326", "image/png");
        DoubleRect rect = new DoubleRect(-10, 35, 25, 55);
        // The rectangle is 35 degrees wide (-10 to 25) and 20 degrees high (35 to 55).
        FeatureSet features = new WMSRasterDataProvider(s_wms.getBaseUrl()).queryInRect(table, null, CoordSys.longLatWGS84, rect, null);
        MiJaiRaster raster = features.getNextFeature().getRaster();
        // The asserted 35 by 20 pixel size matches one pixel per degree of the requested
        // rectangle.
        assertEquals(35, raster.getImage().getWidth());
        assertEquals(20, raster.getImage().getHeight());
        assertEquals(rect, raster.getBounds());
        // A query in a rectangle yields exactly one raster feature, so the second call must return
        // null.
        assertNull(features.getNextFeature());
    }

    @Test
    public void tableBoundsInAProjectedSrsLeaveTheServersLayerUnchanged() throws Exception
    {
        WMSLayer layer = null;
        // Keeps the last layer named world/countries that the base server's capabilities list.
        for (Iterator it = WMSServerConnection.open(s_wms.getBaseUrl()).getServer().getLayers().iterator(); it.hasNext();)
        {
            WMSLayer l = (WMSLayer)it.next();
            if ("world/countries".equals(l.getName()))
            {
                layer = l;
            }
        }
        DoubleRect box = layer.getLatLongBoundingBox();
        // latLon keeps the lat/long box as read, for comparison after the provider has run;
        // expected is converted to EPSG:3857 next.
        DoubleRect latLon = new DoubleRect(box.xmin, box.ymin, box.xmax, box.ymax);
        DoubleRect expected = new DoubleRect(box.xmin, box.ymin, box.xmax, box.ymax);
        // forward's result is not kept, so the test relies on it converting the rectangle it is
        // given.
        new CoordTransform(CoordSys.longLatWGS84, CoordSysFactory.createCoordSys("EPSG:3857")).forward(expected);

        WMSRasterDataProvider provider = new WMSRasterDataProvider(s_wms.getBaseUrl());
        // Two tables over the same remote layer, each working out its own bounds
        for (int i = 0; i < 2; i++)
        {
            WMSRasterTableDescHelper table = new WMSRasterTableDescHelper("t" + i, list("world/countries"), list(""), "EPSG:3857", "image/png");
            // If the first table had projected a shared box, the second pass would see already
            // projected numbers and fail here.
            assertBox(expected, provider.getTableInfo(table).getBounds());
        }
        // The layer's lat/long box is unchanged after both tables have worked out their bounds.
        assertBox(latLon, layer.getLatLongBoundingBox());
    }

    @Test
    public void tableBoundsAreTheUnionOfItsLayersBoxes() throws Exception
    {
        // the countries reach beyond the cities on every side
        WMSRasterTableDescHelper table = new WMSRasterTableDescHelper("union", list("world/cities,world/countries"), list(","), "EPSG:4326", "image/png");
        // The expected box is the countries box, with minx -9.5 and maxy 55 as in the capabilities
        // test.
        assertBox(new DoubleRect(-9.5, 36, 24, 55), new WMSRasterDataProvider(s_wms.getBaseUrl()).getTableInfo(table).getBounds());
    }

    @Test
    public void tableBoundsFailEachTimeWhileALayerIsMissing() throws Exception
    {
        WMSRasterTableDescHelper table = new WMSRasterTableDescHelper("missing", list("world/countries,world/nowhere"), list(","), "EPSG:4326", "image/png");
        // Building the table info succeeds despite the missing layer; the failure only appears
        // when the bounds are asked for.
        TableInfo info = new WMSRasterDataProvider(s_wms.getBaseUrl()).getTableInfo(table);
        // Asking twice checks that the failure is raised again, not remembered as some empty
        // bounds.
        for (int i = 0; i < 2; i++)
        {
            try
            {
                info.getBounds();
                fail();
            }
            catch (RuntimeException e)
            {
                // The message is passed as the assertion text so that a mismatch shows what was
                // thrown.
                assertTrue(e.getMessage(), e.getMessage().startsWith("Layer world/nowhere not found"));
            }
        }
    }

    @Test
    public void layerXmlReadsBackWhatItWrote() throws Exception
    {
        WMSRasterLayerXMLHandler handler = new WMSRasterLayerXMLHandler();
        // The extra query parameters on the server URL check that the connection element keeps the
        // whole URL.
        WMSRasterDataProviderHelper server = new WMSRasterDataProviderHelper(s_wms.getBaseUrl() + "?map=x&y=1");
        Element connection = handler.createConnectionElement(new DataProviderRef(null, server), server);
        assertEquals(server.getWmsServer(), ((WMSRasterDataProviderHelper)handler.createDataProviderHelper(connection)).getWmsServer());

        // The tables cover one layer with an empty style, three layers with only the middle one
        // styled, and an SRS that reads back as UnknownCoordSys.
        WMSRasterTableDescHelper[] tables = {
            new WMSRasterTableDescHelper("one", list("world/countries"), list(""), "EPSG:4326", "image/png"),
            new WMSRasterTableDescHelper("two", list("a,b,c"), list(",styles/red,"), "EPSG:3857", "image/gif"),
            new WMSRasterTableDescHelper("unknown", list("a,b"), list(","), "EPSG:27700", "image/png")};
        WMSRasterTableDescHelper read = null;
        for (int i = 0; i < tables.length; i++)
        {
            Element query = new Element("Query");
            // createTableDescHelper is given the parent Query element, so the written element is
            // wrapped in one first.
            query.addContent(handler.createQueryElement(tables[i]));
            read = (WMSRasterTableDescHelper)handler.createTableDescHelper(query);
            assertEquals(tables[i], read);
            // The format is asserted on its own as well as through equals.
            assertEquals(tables[i].getFormat(), read.getFormat());
        }
        // Every unknown system equals every other, so the last table's SRS name is checked on its own
        assertEquals("EPSG:27700", ((UnknownCoordSys)read.getCoordSys()).getActualSrsName());
    }
}
