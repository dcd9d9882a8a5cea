// Stand-in for the mapping engine's XMLUtils: XML parsing and output, handed on to JDOM, with
// only the members the WMS code uses.
package com.zalberio.xmlprot;

import java.io.IOException;
import java.io.OutputStream;

import org.jdom.Document;
import org.jdom.Element;
import org.jdom.input.SAXBuilder;
import org.jdom.output.Format;
import org.jdom.output.XMLOutputter;

public class XMLUtils
{
    private static final String XML_ENCODING = "UTF-8";

    public static SAXBuilder createSAXBuilder()
    {
        return createSAXBuilder(false);
    }

    /**
     * A builder that validates or not; one that does not validate reads no external DTD.
     */
    public static SAXBuilder createSAXBuilder(boolean validate)
    {
        SAXBuilder builder = new SAXBuilder(validate);
        if (!validate)
            builder.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
        return builder;
    }

    /**
     * The encoding of requests and of XML output.
     */
    public static String getXmlEncoding()
    {
        return XML_ENCODING;
    }

    /**
     * Writes the document, indented when humanReadable is true.
     */
    public static void output(Document doc, OutputStream out, String encoding, boolean humanReadable) throws IOException
    {
        createOutputter(encoding, humanReadable).output(doc, out);
    }

    public static void output(Document doc, OutputStream out, String encoding) throws IOException
    {
        output(doc, out, encoding, true);
    }

    public static void output(Element element, OutputStream out, boolean humanReadable) throws IOException
    {
        createOutputter(XML_ENCODING, humanReadable).output(element, out);
    }

    public static String outputString(Element element)
    {
        return createOutputter(XML_ENCODING, false).outputString(element);
    }

    private static XMLOutputter createOutputter(String encoding, boolean humanReadable)
    {
        Format format = humanReadable ? Format.getPrettyFormat() : Format.getRawFormat();
        return new XMLOutputter(format.setEncoding(encoding));
    }
}
