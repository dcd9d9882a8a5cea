// Stand-in for the mapping engine's class f (name as referenced): reads back the property set
// that MapCommonElements.createPropertySet writes.
package com.zalberio.xmlprot.mxtj;

import java.util.Iterator;
import java.util.Properties;

import org.jdom.Element;

public class f
{
    public static Properties getProperties(Element propertySet)
    {
        Properties props = new Properties();
        for (Iterator i = propertySet.getChildren("Property").iterator(); i.hasNext();)
        {
            Element property = (Element) i.next();
            props.setProperty(property.getAttributeValue("name"), property.getAttributeValue("value"));
        }
        return props;
    }
}
