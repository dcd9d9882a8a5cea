// Stand-in for the mapping engine's LayerXMLHandlerImpl: the base of the layer XML handlers, which
// write a layer's data source as Connection and Query elements and build it back from them. The
// stand-in keeps the handlers by the protocol that begins the connection's Url: "wms:" is the
// project's WMSRasterLayerXMLHandler (loaded by name, as the stand-in cannot depend on it) and
// "rect:" the stand-in's own RectLayerXMLHandler.
package com.zalberio.xmlprot.mxtj.layerxmlhandlers;

import com.zalberio.dp.DataProvider;
import com.zalberio.dp.DataProviderHelper;
import com.zalberio.dp.DataProviderRef;
import com.zalberio.dp.TableDescHelper;

import java.util.HashMap;
import java.util.Map;

import org.jdom.Element;

public abstract class LayerXMLHandlerImpl
{
    private static final Map HANDLERS = new HashMap();

    static
    {
        HANDLERS.put("wms", "com.zalberio.xmlprot.mxtj.layerxmlhandlers.WMSRasterLayerXMLHandler");
        HANDLERS.put("rect", "com.zalberio.xmlprot.mxtj.layerxmlhandlers.RectLayerXMLHandler");
    }

    /**
     * The handler for the protocol that begins the url.
     */
    public static LayerXMLHandlerImpl getHandler(String url) throws Exception
    {
        String className = (String) HANDLERS.get(url.substring(0, Math.max(url.indexOf(':'), 0)));
        if (className == null)
            throw new IllegalArgumentException("No layer handler for " + url);
        return (LayerXMLHandlerImpl) Class.forName(className).newInstance();
    }

    /**
     * The stand-in has no remote data-provider servers, so the url is kept as it is.
     */
    protected String addRemoteUrl(String url, DataProviderRef dataProviderRef)
    {
        return url;
    }

    public abstract Element createConnectionElement(DataProviderRef dataProviderRef, DataProviderHelper helper) throws Exception;

    public abstract Element createQueryElement(TableDescHelper tableDescHelper) throws Exception;

    public abstract DataProvider createDataProvider(Element connectionElement) throws Exception;

    public abstract DataProviderHelper createDataProviderHelper(Element connectionElement) throws Exception;

    public abstract TableDescHelper createTableDescHelper(Element queryElement) throws Exception;
}
