// Stand-in for the mapping engine's MIXMLWriter: a streaming XML writer, with only the members
// the WMS code uses. Escaping is handed on to JDOM.
package com.zalberio.xmlprot;

import com.zalberio.xmlprot.transform.MIXMLTransformException;

import java.io.BufferedWriter;
import java.io.IOException;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.util.Iterator;
import java.util.Map;

import org.jdom.output.XMLOutputter;

public class MIXMLWriter
{
    private static final XMLOutputter ESCAPER = new XMLOutputter();

    private Writer m_out;

    /**
     * Elements opened and not yet closed.
     */
    private int m_depth = 0;

    /**
     * Starts the document with an XML declaration in the encoding of XMLUtils.getXmlEncoding().
     */
    public MIXMLWriter(OutputStream out) throws IOException
    {
        String encoding = XMLUtils.getXmlEncoding();
        m_out = new BufferedWriter(new OutputStreamWriter(out, encoding));
        m_out.write("<?xml version=\"1.0\" encoding=\"" + encoding + "\"?>\n");
    }

    /**
     * @param internalSubset declarations written between [ and ], or null for none
     */
    public void writeDocType(String rootName, String systemId, String internalSubset) throws IOException
    {
        m_out.write("<!DOCTYPE " + rootName + " SYSTEM \"" + systemId + "\"");
        if (internalSubset != null)
            m_out.write(" [" + internalSubset + "]");
        m_out.write(">\n");
    }

    public void openElement(String name) throws IOException
    {
        openElement(name, null);
    }

    /**
     * @param attributes attribute names, such as "xlink:href", mapped to their values; may be null
     */
    public void openElement(String name, Map attributes) throws IOException
    {
        writeStartTag(name, attributes);
        m_out.write('>');
        m_depth++;
    }

    public void element(String name, String text) throws IOException
    {
        element(name, null, text);
    }

    /**
     * An element holding only the escaped text.
     */
    public void element(String name, Map attributes, String text) throws IOException
    {
        openElement(name, attributes);
        if (text != null)
            m_out.write(ESCAPER.escapeElementEntities(text));
        closeElement(name);
    }

    public void emptyElement(String name) throws IOException
    {
        emptyElement(name, null);
    }

    public void emptyElement(String name, Map attributes) throws IOException
    {
        writeStartTag(name, attributes);
        m_out.write("/>");
    }

    public void closeElement(String name) throws IOException
    {
        m_out.write("</" + name + ">");
        m_depth--;
    }

    /**
     * Writes already serialized XML as it is.
     */
    public void freeText(String xml) throws IOException
    {
        m_out.write(xml);
    }

    /**
     * Flushes and closes the stream.
     *
     * @throws MIXMLTransformException when an element was left open
     */
    public void close() throws IOException, MIXMLTransformException
    {
        m_out.close();
        if (m_depth != 0)
            throw new MIXMLTransformException(m_depth + " element(s) left open");
    }

    private void writeStartTag(String name, Map attributes) throws IOException
    {
        m_out.write('<');
        m_out.write(name);
        if (attributes != null)
        {
            for (Iterator it = attributes.entrySet().iterator(); it.hasNext();)
            {
                Map.Entry entry = (Map.Entry)it.next();
                m_out.write(" " + entry.getKey() + "=\"" + ESCAPER.escapeAttributeEntities((String)entry.getValue()) + "\"");
            }
        }
    }
}
