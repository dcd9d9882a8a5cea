// Stand-in for the mapping engine's DataLayer: a layer over one table of a data provider. It is
// built through the layer XML handler of the protocol that begins its connection's Url.
package com.zalberio.mapj;

import com.zalberio.coordsys.CoordTransform;
import com.zalberio.dp.DataProvider;
import com.zalberio.dp.DataProviderRef;
import com.zalberio.dp.TableDescHelper;
import com.zalberio.dp.TableInfo;
import com.zalberio.graphics.Rendition;
import com.zalberio.util.DoubleRect;
import com.zalberio.xmlprot.mxtj.layerxmlhandlers.LayerXMLHandlerImpl;

import org.jdom.Element;

public class DataLayer extends AbstractLayer
{
    private MapJ m_map;
    private LayerXMLHandlerImpl m_handler;
    private DataProviderRef m_dataProviderRef;
    private TableDescHelper m_tableDescHelper;
    private Rendition m_rendition;

    DataLayer(MapJ map, String name, Element connection, Element query, Rendition rendition) throws Exception
    {
        super(name);
        m_map = map;
        m_handler = LayerXMLHandlerImpl.getHandler(connection.getChildText("Url"));
        m_dataProviderRef = new DataProviderRef(m_handler.createDataProvider(connection),
            m_handler.createDataProviderHelper(connection));
        m_tableDescHelper = m_handler.createTableDescHelper(query);
        m_rendition = rendition;
    }

    public DataProviderRef getDataProviderRef()
    {
        return m_dataProviderRef;
    }

    public TableDescHelper getTableDescHelper()
    {
        return m_tableDescHelper;
    }

    public TableInfo getTableInfo() throws Exception
    {
        return getDataProvider().getTableInfo(m_tableDescHelper);
    }

    /**
     * The table's bounds in the map's numeric coordinate system, null if the table has none.
     */
    public DoubleRect getBounds() throws Exception
    {
        TableInfo tableInfo = getTableInfo();
        DoubleRect bounds = tableInfo.getBounds();
        if (bounds == null)
            return null;
        DoubleRect result = new DoubleRect();
        new CoordTransform(tableInfo.getCoordSys(), m_map.getNumericCoordSys()).forward(bounds, result);
        return result;
    }

    public MapJ getMap()
    {
        return m_map;
    }

    public DataProvider getDataProvider()
    {
        return m_dataProviderRef.getDataProvider();
    }

    public LayerXMLHandlerImpl getLayerXMLHandler()
    {
        return m_handler;
    }

    /**
     * The colours the layer is drawn with.
     */
    public Rendition getRendition()
    {
        return m_rendition;
    }
}
