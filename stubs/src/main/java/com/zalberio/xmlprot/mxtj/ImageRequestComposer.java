// Stand-in for the mapping engine's ImageRequestComposer: writes a map as the image request that
// LocalRenderer draws:
// <Request><MapImageRequest> <MapBounds .../> <ImageSize width height/>
//   <Background colour="#RRGGBB" transparency="0|1"/> <Rendering>DEFAULT</Rendering>
//   <Layer name="..."> <Connection/> <Query/> [<Rendition fill stroke/>] </Layer> (bottom to top)
// </MapImageRequest></Request>
package com.zalberio.xmlprot.mxtj;

import com.zalberio.graphics.Rendition;
import com.zalberio.mapj.DataLayer;
import com.zalberio.mapj.Layers;
import com.zalberio.mapj.MapJ;
import com.zalberio.util.DoubleRect;
import com.zalberio.xmlprot.mxtj.layerxmlhandlers.LayerXMLHandlerImpl;

import java.awt.Color;

import org.jdom.Element;

public class ImageRequestComposer
{
    private MapJ m_map;
    private Color m_background;
    private int m_transparency = 1;
    private Rendering m_rendering = Rendering.DEFAULT;

    private ImageRequestComposer(MapJ map, Color background)
    {
        m_map = map;
        m_background = background == null ? Color.WHITE : background;
    }

    /**
     * The stand-in draws the map's own layers: it loads no named map definition or style, so
     * this is the same as the other create.
     */
    public static ImageRequestComposer create(String mapDefinitionName, String styleName, MapJ map, int layerCount,
        int flags, Color background, String mimeType)
    {
        return create(map, flags, background, mimeType);
    }

    /**
     * The flags and the MIME type are not used: LocalRenderer draws into the caller's image.
     */
    public static ImageRequestComposer create(MapJ map, int flags, Color background, String mimeType)
    {
        return new ImageRequestComposer(map, background);
    }

    /**
     * @param transparency 0 leaves the background transparent, 1 fills it
     */
    public void setTransparency(int transparency)
    {
        m_transparency = transparency;
    }

    public void setRendering(Rendering rendering)
    {
        m_rendering = rendering;
    }

    public Element build() throws Exception
    {
        Element request = new Element("MapImageRequest");
        request.addContent(MapCommonElements.createMapBounds(m_map.getBounds(), m_map.getDisplayCoordSys()));
        DoubleRect device = m_map.getDeviceBounds();
        request.addContent(new Element("ImageSize").setAttribute("width", String.valueOf((int) device.width()))
            .setAttribute("height", String.valueOf((int) device.height())));
        Element background = new Element("Background");
        background.setAttribute("colour", "#" + Integer.toHexString(m_background.getRGB() | 0xFF000000).substring(2).toUpperCase());
        background.setAttribute("transparency", String.valueOf(m_transparency));
        request.addContent(background);
        request.addContent(new Element("Rendering").setText(m_rendering.toString()));
        Layers layers = m_map.getLayers();
        for (int i = layers.size() - 1; i >= 0; i--)
        {
            DataLayer layer = (DataLayer) layers.get(i);
            LayerXMLHandlerImpl handler = layer.getLayerXMLHandler();
            Element layerElement = new Element("Layer").setAttribute("name", layer.getName());
            layerElement.addContent(handler.createConnectionElement(layer.getDataProviderRef(),
                layer.getDataProviderRef().getDataProviderHelper()));
            Element query = new Element("Query");
            query.addContent(handler.createQueryElement(layer.getTableDescHelper()));
            layerElement.addContent(query);
            Element rendition = new Element("Rendition");
            layer.getRendition().write(rendition);
            layerElement.addContent(rendition);
            request.addContent(layerElement);
        }
        Element root = new Element("Request");
        root.addContent(request);
        return root;
    }
}
