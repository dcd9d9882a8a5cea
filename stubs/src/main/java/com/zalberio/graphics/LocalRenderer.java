// Stand-in for the mapping engine's LocalRenderer: draws the image request that
// ImageRequestComposer writes. It fills the background unless the request is transparent, then
// rebuilds each layer, bottom to top, through its layer XML handler, queries its provider over
// the device rectangle in a screen system that maps it onto the request's bounds, and draws the
// images of raster features in their rectangles and the rectangles of vector features in the
// layer's colours (grey and black without them). It is no full renderer: nothing else is drawn.
package com.zalberio.graphics;

import com.zalberio.coordsys.CoordSys;
import com.zalberio.dp.DataProvider;
import com.zalberio.dp.Feature;
import com.zalberio.dp.FeatureSet;
import com.zalberio.dp.TableDescHelper;
import com.zalberio.dp.jai.MiJaiRaster;
import com.zalberio.util.DoubleRect;
import com.zalberio.xmlprot.csys.CoordSysXMLCreator;
import com.zalberio.xmlprot.mxtj.layerxmlhandlers.LayerXMLHandlerImpl;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.util.Iterator;

import org.jdom.Element;

public class LocalRenderer
{
    private static final Color DEFAULT_FILL = Color.GRAY;
    private static final Color DEFAULT_STROKE = Color.BLACK;

    private Graphics2D m_graphics;

    public LocalRenderer(Graphics2D graphics)
    {
        m_graphics = graphics;
    }

    public void render(Element imageRequest) throws Exception
    {
        Element request = imageRequest.getChild("MapImageRequest");
        Element mapBounds = request.getChild("MapBounds");
        DoubleRect bounds = new DoubleRect(getDouble(mapBounds, "xmin"), getDouble(mapBounds, "ymin"),
            getDouble(mapBounds, "xmax"), getDouble(mapBounds, "ymax"));
        Element size = request.getChild("ImageSize");
        int width = Integer.parseInt(size.getAttributeValue("width"));
        int height = Integer.parseInt(size.getAttributeValue("height"));
        DoubleRect device = new DoubleRect(0, 0, width, height);
        // only a WMS request must match its bounds; otherwise they are widened to the image's
        // aspect ratio, as the servlet's GetFeatureInfo maps pixels
        boolean keepAspect = !"wms".equals(request.getAttributeValue("Handling"));
        CoordSys screen = new CoordSys(CoordSysXMLCreator.createCoordSys(mapBounds.getAttributeValue("CoordSys")),
            bounds, device, 4, keepAspect, keepAspect, device.center().y, 1);

        String rendering = request.getChildText("Rendering");
        if ("QUALITY".equals(rendering) || "SPEED".equals(rendering))
        {
            boolean quality = "QUALITY".equals(rendering);
            m_graphics.setRenderingHint(RenderingHints.KEY_ANTIALIASING,
                quality ? RenderingHints.VALUE_ANTIALIAS_ON : RenderingHints.VALUE_ANTIALIAS_OFF);
            m_graphics.setRenderingHint(RenderingHints.KEY_RENDERING,
                quality ? RenderingHints.VALUE_RENDER_QUALITY : RenderingHints.VALUE_RENDER_SPEED);
        }

        Element background = request.getChild("Background");
        if (!"0".equals(background.getAttributeValue("transparency")))
        {
            m_graphics.setColor(Color.decode(background.getAttributeValue("colour")));
            m_graphics.fillRect(0, 0, width, height);
        }

        for (Iterator i = request.getChildren("Layer").iterator(); i.hasNext();)
        {
            renderLayer((Element) i.next(), screen, device);
        }
    }

    private void renderLayer(Element layer, CoordSys screen, DoubleRect device) throws Exception
    {
        Element connection = layer.getChild("Connection");
        LayerXMLHandlerImpl handler = LayerXMLHandlerImpl.getHandler(connection.getChildText("Url"));
        DataProvider provider = handler.createDataProvider(connection);
        TableDescHelper tableDescHelper = handler.createTableDescHelper(layer.getChild("Query"));
        Rendition rendition = new Rendition(layer.getChild("Rendition"));
        Color fill = rendition.getValue(Rendition.FILL) == null ? DEFAULT_FILL : (Color) rendition.getValue(Rendition.FILL);
        Color stroke = rendition.getValue(Rendition.STROKE) == null ? DEFAULT_STROKE : (Color) rendition.getValue(Rendition.STROKE);

        FeatureSet features = provider.queryInRect(tableDescHelper, null, screen, device, null);
        try
        {
            for (Feature feature; (feature = features.getNextFeature()) != null;)
            {
                MiJaiRaster raster = feature.getRaster();
                if (raster != null)
                {
                    DoubleRect r = raster.getBounds();
                    DoubleRect p = raster.getPixelBounds();
                    m_graphics.drawImage(raster.getImage(), round(r.xmin), round(r.ymin), round(r.xmax), round(r.ymax),
                        round(p.xmin), round(p.ymin), round(p.xmax), round(p.ymax), null);
                }
                else if (feature.getGeometry() != null)
                {
                    DoubleRect r = feature.getGeometry().getBounds();
                    int x = round(r.xmin);
                    int y = round(r.ymin);
                    int w = Math.max(round(r.xmax) - x, 1);
                    int h = Math.max(round(r.ymax) - y, 1);
                    m_graphics.setColor(fill);
                    m_graphics.fillRect(x, y, w, h);
                    m_graphics.setColor(stroke);
                    m_graphics.drawRect(x, y, w - 1, h - 1);
                }
            }
        }
        finally
        {
            features.dispose();
            provider.dispose();
        }
    }

    private static double getDouble(Element element, String attribute)
    {
        return Double.parseDouble(element.getAttributeValue(attribute));
    }

    /**
     * Rounds to a pixel, kept within a range that Graphics2D draws without overflow.
     */
    private static int round(double d)
    {
        return (int) Math.round(Math.max(-1e6, Math.min(1e6, d)));
    }
}
