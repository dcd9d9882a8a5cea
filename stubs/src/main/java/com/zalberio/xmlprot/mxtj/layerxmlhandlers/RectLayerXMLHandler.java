// The engine stand-in's own layer handler (no engine class of this name): the "rect:" protocol,
// a table of rectangle features read by RectDataProvider. The connection's Url is "rect:" and the
// data file, relative to the folder in the connection's "base" attribute (set by
// Layers.addNamedLayer to the resource's folder) or an absolute URL. The query is
// <Table CoordSys="EPSG:4326">name</Table>.
package com.zalberio.xmlprot.mxtj.layerxmlhandlers;

import com.zalberio.dp.DataProvider;
import com.zalberio.dp.DataProviderHelper;
import com.zalberio.dp.DataProviderRef;
import com.zalberio.dp.TableDescHelper;
import com.zalberio.dp.rect.RectDataProvider;
import com.zalberio.dp.rect.RectTable;
import com.zalberio.xmlprot.csys.CoordSysXMLCreator;
import com.zalberio.xmlprot.mxtj.MapCommonElements;

import java.net.URL;

import org.jdom.Element;

public class RectLayerXMLHandler extends LayerXMLHandlerImpl
{
    private static final String PREFIX = "rect:";

    public Element createConnectionElement(DataProviderRef dpr, DataProviderHelper dph) throws Exception
    {
        return MapCommonElements.createConnection(addRemoteUrl(PREFIX + ((RectDataProvider) dph).getURL(), dpr), null, null, null);
    }

    public Element createQueryElement(TableDescHelper tableDescHelper) throws Exception
    {
        Element table = MapCommonElements.createTable(tableDescHelper.getTableName(), null, false);
        return table.setAttribute("CoordSys", CoordSysXMLCreator.getSrsName(tableDescHelper.getCoordSys()));
    }

    public DataProvider createDataProvider(Element connectionElement) throws Exception
    {
        return new RectDataProvider(getURL(connectionElement));
    }

    public DataProviderHelper createDataProviderHelper(Element connectionElement) throws Exception
    {
        return new RectDataProvider(getURL(connectionElement));
    }

    public TableDescHelper createTableDescHelper(Element queryElement) throws Exception
    {
        Element table = queryElement.getChild("Table");
        return new RectTable(table.getText(), CoordSysXMLCreator.createCoordSys(table.getAttributeValue("CoordSys")));
    }

    private static URL getURL(Element connectionElement) throws Exception
    {
        String file = connectionElement.getChildText("Url").substring(PREFIX.length());
        String base = connectionElement.getAttributeValue("base");
        return base == null ? new URL(file) : new URL(new URL(base), file);
    }
}
