// Stand-in for the mapping engine's ServletInfoWriter: writes a servlet's HTML status page, with
// only the members the WMS code uses.
package com.zalberio.util;

import java.io.IOException;
import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import javax.servlet.ServletContext;
import javax.servlet.http.HttpServletResponse;

import org.jdom.output.XMLOutputter;

public class ServletInfoWriter
{
    private static final XMLOutputter ESCAPER = new XMLOutputter();

    private PrintWriter m_out;

    /**
     * A titled table of rows; a null cell shows as empty.
     */
    public static class HTMLTable
    {
        private String m_title;
        private String[] m_headers;
        private List m_rows = new ArrayList();

        public HTMLTable(String title, String[] columnHeaders)
        {
            m_title = title;
            m_headers = columnHeaders;
        }

        public void addRow(String[] cells)
        {
            m_rows.add(cells);
        }
    }

    public ServletInfoWriter(HttpServletResponse response, String title) throws IOException
    {
        response.setContentType("text/html; charset=UTF-8");
        m_out = response.getWriter();
        m_out.println("<html><head><title>" + escape(title) + "</title></head><body>");
        m_out.println("<h1>" + escape(title) + "</h1>");
    }

    /**
     * Writes the rows every servlet shows: the service, its version and the container.
     */
    public void writeCommon(String serviceName, String version, ServletContext context) throws IOException
    {
        HTMLTable table = new HTMLTable("Service", new String[]{"Name", "Value"});
        table.addRow(new String[]{"Service", serviceName});
        table.addRow(new String[]{"Version", version});
        table.addRow(new String[]{"Server", context.getServerInfo()});
        table.addRow(new String[]{"Servlet API", context.getMajorVersion() + "." + context.getMinorVersion()});
        table.addRow(new String[]{"Context", context.getServletContextName()});
        writeTable(table);
    }

    /**
     * Starts the part of the page that belongs to this servlet alone.
     */
    public void startSpecificInfo() throws IOException
    {
        m_out.println("<hr>");
    }

    public void writeTable(HTMLTable table) throws IOException
    {
        m_out.println("<h2>" + escape(table.m_title) + "</h2>");
        m_out.println("<table border=\"1\">");
        writeRow("th", table.m_headers);
        for (Iterator it = table.m_rows.iterator(); it.hasNext();)
            writeRow("td", (String[])it.next());
        m_out.println("</table>");
    }

    public void close() throws IOException
    {
        m_out.println("</body></html>");
        m_out.close();
    }

    private void writeRow(String tag, String[] cells)
    {
        m_out.print("<tr>");
        for (int i = 0; i < cells.length; i++)
            m_out.print("<" + tag + ">" + escape(cells[i]) + "</" + tag + ">");
        m_out.println("</tr>");
    }

    private static String escape(String s)
    {
        return s == null ? "" : ESCAPER.escapeAttributeEntities(s);
    }
}
