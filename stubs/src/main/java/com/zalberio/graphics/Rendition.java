// Stand-in for the mapping engine's Rendition: the colours that features are drawn with, by key.
// The stand-in knows a fill and a stroke colour, read from and written to the attributes "fill"
// and "stroke" ("#RRGGBB") of a style, layer or request element.
package com.zalberio.graphics;

import java.awt.Color;
import java.util.HashMap;
import java.util.Map;

import javax.naming.NamingException;

import org.jdom.Element;

public class Rendition
{
    public static final String FILL = "fill";
    public static final String STROKE = "stroke";

    private static final String[] KEYS = {FILL, STROKE};

    private Map m_values = new HashMap();

    protected Rendition()
    {
    }

    /**
     * Reads the colours of the element; a colour it does not give stays unset.
     */
    public Rendition(Element element)
    {
        read(element);
    }

    protected void read(Element element)
    {
        for (int i = 0; i < KEYS.length; i++)
        {
            String value = element.getAttributeValue(KEYS[i]);
            if (value != null)
                m_values.put(KEYS[i], Color.decode(value));
        }
    }

    /**
     * The value for the key, null when unset.
     */
    public Object getValue(Object key) throws NamingException
    {
        return m_values.get(key);
    }

    /**
     * Writes the colours that are set as attributes of the element.
     */
    public void write(Element element) throws NamingException
    {
        for (int i = 0; i < KEYS.length; i++)
        {
            Color colour = (Color) getValue(KEYS[i]);
            if (colour != null)
                element.setAttribute(KEYS[i], "#" + Integer.toHexString(colour.getRGB() | 0xFF000000).substring(2).toUpperCase());
        }
    }
}
