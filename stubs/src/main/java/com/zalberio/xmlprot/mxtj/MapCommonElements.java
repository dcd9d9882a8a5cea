// Stand-in for the mapping engine's MapCommonElements: writes the elements of map requests (a
// layer's connection, table and properties, the map bounds) and of GetFeatureInfo answers.
package com.zalberio.xmlprot.mxtj;

import com.zalberio.coordsys.CoordSys;
import com.zalberio.dp.Feature;
import com.zalberio.dp.TableInfo;
import com.zalberio.util.DoubleRect;
import com.zalberio.xmlprot.csys.CoordSysXMLCreator;

import java.util.Iterator;
import java.util.Map;
import java.util.Properties;
import java.util.TreeMap;

import org.jdom.Element;

public class MapCommonElements
{
    /**
     * A Connection element with the Url. The other arguments are null in every call; the
     * stand-in ignores them.
     */
    public static Element createConnection(String url, Object b, Object c, Object d)
    {
        Element connection = new Element("Connection");
        connection.addContent(new Element("Url").setText(url));
        return connection;
    }

    /**
     * A Table element with the name. The stand-in ignores the other two arguments.
     */
    public static Element createTable(String tableName, Object b, boolean c)
    {
        return new Element("Table").setText(tableName);
    }

    /**
     * A PropertySet element with one Property (name, value) per key, in key order.
     */
    public static Element createPropertySet(Properties props)
    {
        Element propertySet = new Element("PropertySet");
        for (Iterator i = new TreeMap(props).entrySet().iterator(); i.hasNext();)
        {
            Map.Entry entry = (Map.Entry) i.next();
            Element property = new Element("Property");
            property.setAttribute("name", (String) entry.getKey());
            property.setAttribute("value", (String) entry.getValue());
            propertySet.addContent(property);
        }
        return propertySet;
    }

    /**
     * Adds a TableInfo element with the table's name and a Column element per column.
     */
    public static void createAnnotationTableInfo(TableInfo tableInfo, Element parent) throws Exception
    {
        Element info = new Element("TableInfo").setAttribute("name", tableInfo.getName());
        for (int i = 0, count = tableInfo.getColumnCount(); i < count; i++)
        {
            info.addContent(new Element("Column").setAttribute("name", tableInfo.getColumnName(i)));
        }
        parent.addContent(info);
    }

    /**
     * A Feature element with an Attribute element per attribute value, in column order, then,
     * when the feature has a geometry, a Geometry element with the bounds of its rectangle, in
     * the coordinates of the query. The stand-in does not use the coordinate system.
     */
    public static Element createAnnotationFeature(Feature feature, CoordSys coordSys)
    {
        Element element = new Element("Feature");
        for (int i = 0, count = feature.getAttributeCount(); i < count; i++)
        {
            element.addContent(new Element("Attribute").setText(String.valueOf(feature.getAttribute(i).getValue())));
        }
        if (feature.getGeometry() != null)
        {
            element.addContent(setBounds(new Element("Geometry"), feature.getGeometry().getBounds()));
        }
        return element;
    }

    /**
     * A MapBounds element with the rectangle and the SRS name of its coordinate system.
     */
    public static Element createMapBounds(DoubleRect bounds, CoordSys coordSys)
    {
        Element element = setBounds(new Element("MapBounds"), bounds);
        element.setAttribute("CoordSys", CoordSysXMLCreator.getSrsName(coordSys));
        return element;
    }

    /**
     * Sets the element's xmin, ymin, xmax and ymax attributes to the rectangle's, and returns it.
     */
    private static Element setBounds(Element element, DoubleRect bounds)
    {
        element.setAttribute("xmin", String.valueOf(bounds.xmin));
        element.setAttribute("ymin", String.valueOf(bounds.ymin));
        element.setAttribute("xmax", String.valueOf(bounds.xmax));
        element.setAttribute("ymax", String.valueOf(bounds.ymax));
        return element;
    }
}
