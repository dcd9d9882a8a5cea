package com.zalberio.wms.server;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Iterator;
import java.util.Map;

import javax.xml.parsers.DocumentBuilderFactory;

import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.ServerConnector;
import org.eclipse.jetty.servlet.ServletContextHandler;
import org.eclipse.jetty.servlet.ServletHolder;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * Runs the web application's two WMSServlet instances, as web.xml declares them, in an embedded
 * Jetty on a free localhost port, over a temporary copy of the sample named resources.
 */
public class EmbeddedWMS
{
    /** The sample named resources, and the web.xml providerURLs' path to them, from the repository root */
    private static final String SAMPLE = "stubs/namedres";
    /** The base WMS URL that the sample's cascading raster layer names */
    private static final String SAMPLE_BASE_URL = "http://localhost:8080/basewms";

    private final Server m_server;
    private final File m_dir;
    private final File m_resourceDir;
    private final String m_url;

    private EmbeddedWMS(Server server, File dir) throws IOException
    {
        m_server = server;
        m_dir = dir;
        m_resourceDir = new File(dir, "namedres");
        m_url = "http://localhost:" + ((ServerConnector)server.getConnectors()[0]).getLocalPort();
    }

    /**
     * Starts the base WMS at /basewms and the full WMS at /wms with the init parameters of web.xml,
     * their providerURLs pointed at a copy of the sample named resources.
     * @param extraInitParams more init parameters of the full WMS; may be null
     */
    public static EmbeddedWMS start(Map extraInitParams) throws Exception
    {
        File root = new File("..").getCanonicalFile();
        File dir = Files.createTempDirectory("wms").toFile();
        File webDir = new File(dir, "webapp");
        new File(webDir, "WEB-INF").mkdirs();

        Server server = new Server();
        ServerConnector connector = new ServerConnector(server);
        connector.setHost("localhost");
        connector.setPort(0);
        server.addConnector(connector);
        ServletContextHandler context = new ServletContextHandler();
        context.setContextPath("/");
        context.setResourceBase(webDir.getPath());
        String samplePath = new File(dir, "namedres").toURI().getPath();

        org.w3c.dom.Document webXml = DocumentBuilderFactory.newInstance().newDocumentBuilder()
            .parse(new File(root, "wms-server/src/main/webapp/WEB-INF/web.xml"));
        NodeList servlets = webXml.getElementsByTagName("servlet");
        for (int i = 0; i < servlets.getLength(); i++)
        {
            Element servlet = (Element)servlets.item(i);
            String name = text(servlet, "servlet-name");
            ServletHolder holder = new ServletHolder(name, new WMSServlet());
            NodeList params = servlet.getElementsByTagName("init-param");
            for (int j = 0; j < params.getLength(); j++)
            {
                Element param = (Element)params.item(j);
                holder.setInitParameter(text(param, "param-name"),
                    text(param, "param-value").replace("file:" + SAMPLE, "file:" + samplePath));
            }
            if (name.equals("wms") && extraInitParams != null)
            {
                for (Iterator it = extraInitParams.entrySet().iterator(); it.hasNext();)
                {
                    Map.Entry e = (Map.Entry)it.next();
                    holder.setInitParameter((String)e.getKey(), (String)e.getValue());
                }
            }
            context.addServlet(holder, "/" + name);
        }
        server.setHandler(context);
        server.start();

        EmbeddedWMS wms = new EmbeddedWMS(server, dir);
        copy(new File(root, SAMPLE), wms.m_resourceDir, wms.getBaseUrl());
        return wms;
    }

    private static String text(Element parent, String tag)
    {
        return parent.getElementsByTagName(tag).item(0).getTextContent().trim();
    }

    /** Copies the sample folder, pointing the cascade at this server's base WMS */
    private static void copy(File from, File to, String baseUrl) throws IOException
    {
        to.mkdirs();
        File[] files = from.listFiles();
        for (int i = 0; i < files.length; i++)
        {
            File target = new File(to, files[i].getName());
            if (files[i].isDirectory())
            {
                copy(files[i], target, baseUrl);
            }
            else
            {
                byte[] b = Files.readAllBytes(files[i].toPath());
                String s = new String(b, StandardCharsets.UTF_8);
                Files.write(target.toPath(), s.contains(SAMPLE_BASE_URL)
                    ? s.replace(SAMPLE_BASE_URL, baseUrl).getBytes(StandardCharsets.UTF_8) : b);
            }
        }
    }

    /** @return http://localhost:PORT/basewms */
    public String getBaseUrl()
    {
        return m_url + "/basewms";
    }

    /** @return http://localhost:PORT/wms */
    public String getFullUrl()
    {
        return m_url + "/wms";
    }

    /** @return the copy of the sample named resources that the two servlets serve */
    public File getResourceDir()
    {
        return m_resourceDir;
    }

    /** @return the web application folder, holding WEB-INF/capabilities.xml and WEB-INF/service.xml */
    public File getWebInf()
    {
        return new File(m_dir, "webapp/WEB-INF");
    }

    public void stop() throws Exception
    {
        m_server.stop();
        delete(m_dir);
    }

    private static void delete(File f)
    {
        File[] files = f.listFiles();
        for (int i = 0; files != null && i < files.length; i++)
        {
            delete(files[i]);
        }
        f.delete();
    }
}
