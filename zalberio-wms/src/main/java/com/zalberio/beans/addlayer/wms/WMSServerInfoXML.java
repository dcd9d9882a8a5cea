package com.zalberio.beans.addlayer.wms;

import com.zalberio.util.VMInfo;
import com.zalberio.xmlprot.XMLUtils;

import java.io.FileOutputStream;
import java.io.IOException;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;
import java.util.Iterator;
import java.util.List;
import java.util.ResourceBundle;
import java.util.Vector;

import javax.swing.JOptionPane;

import org.jdom.Document;
import org.jdom.Element;
import org.jdom.JDOMException;
import org.jdom.input.SAXBuilder;

/**
 * Contains a list of the server information.
 */
public final class WMSServerInfoXML {
	public static final String MI_WMS_SERVER = "Server" ;
	public static final String MI_WMS_URL = "HTTP" ;
	public static final String MI_WMS_DESC = "Description";
	public static final String MI_WMS_DEFAULT = "Default" ;
	private static final String WMS_SERVER_FILE_NAME = "MIWMSServers.xml";
	private static final ResourceBundle m_rb  = ResourceBundle.getBundle("com.zalberio.beans.addlayer.WMSAddLayerWizardStrings");

	private Document m_doc ;
	private Element m_root ;
	private Vector m_servers; // vector of WMSServerInfo
	private WMSServerInfo m_defaultServer ;

	/**
	 * Constructor of WMSServerInfoXML.
	 */
	public WMSServerInfoXML() throws IOException, JDOMException {
		// create a Document builder
		SAXBuilder builder = XMLUtils.createSAXBuilder();
		
		//parse the servers file

		java.io.InputStream is = getClass().getResourceAsStream("/" + WMS_SERVER_FILE_NAME);
		// The file is read from the classpath root.
		Document doc;
		try {
			doc = builder.build(is);
		} finally {
			if (is != null)
				is.close();
		}
		init(doc) ;
	}

	/**
	 * Constructor of WMSServerInfoXML over the Server elements of a document's root.
	 */
	WMSServerInfoXML(final Document doc) {
		init(doc) ;
	}

	/**
	 * The default is set to the first default-marked entry among the copied servers, in list
	 * order.
	 */
	public WMSServerInfoXML(final WMSServerInfoXML copyFrom) {
		init((Document)copyFrom.m_doc.clone()) ;
		final Vector servers = copyFrom.getServerInfos() ;
		WMSServerInfo si ;
		Iterator it ;
		boolean bDefault = false ;
		for(it = servers.iterator(); it.hasNext();) {
			si = new WMSServerInfo((WMSServerInfo)it.next()) ;
			m_servers.add(si) ;
			if((!bDefault) && si.isDefaultServer()) {
				m_defaultServer = si ;
				bDefault = true ;
			}
		}
	}
	
	private void init(final Document doc) {
		m_doc = doc ;
		m_root = m_doc.getRootElement();
		// Only Server children of the root are read.
		final List children = m_root.getChildren(WMSServerInfoXML.MI_WMS_SERVER) ;
		m_servers = new Vector(children.size()) ;
		Iterator it ;
		Element elem ;
		WMSServerInfo si ;
		boolean bDefault = false ;
		for(it=children.iterator(); it.hasNext();) {
			elem = (Element)it.next() ;
			si = new WMSServerInfo(elem) ;
			m_servers.add(si) ;
			// If several servers are marked as default, the first one becomes the default.
			if((!bDefault) && si.isDefaultServer()) {
				bDefault = true ;
				m_defaultServer = si ;
			}
		}
		// The server nodes are detached so the list owns them; they go back under the root only
		// while writing.
		detachFromRoot() ;
	}
	
	private void detachFromRoot() {
		final int size = m_servers.size() ;
		WMSServerInfo si ;
		for(int i=0; i<size; i++) {
			si = (WMSServerInfo)m_servers.get(i) ;
			si.getServerNode().detach() ;
		}
	}
	
	private void attachToRoot() {
		WMSServerInfo si ;
		Iterator it ;
		for(it=m_servers.iterator(); it.hasNext();) {
			si = (WMSServerInfo)it.next() ;
			m_root.addContent(si.getServerNode()) ;
		}
	}
	
	/**
	 * Get the server information list.
	 * @return the server information list.
	 */
	public Vector getServerInfos() {
		return m_servers ;
	}
	
	/**
	 * Get current default server.
	 * @return default server information.
	 */
	public WMSServerInfo getDefaultServer() {
		return m_defaultServer ;
	}
	
	/**
	 * Set the default server at the index.
	 * @param index index of the default server.
	 */
	public void setDefaultServer(final int index) {
		// A bad index throws ArrayIndexOutOfBoundsException from the Vector.
		setDefaultServer((WMSServerInfo)m_servers.get(index)) ;
	}

	/**
	 * Set the default server of the collection.
	 * @param defaultServer default server of the collection.
	 */
	public void setDefaultServer(final WMSServerInfo defaultServer) {
		// The old default loses its Default marker before the new one gets it, so only one node
		// carries it.
		if(m_defaultServer != null) {
			m_defaultServer.setDefaultServer(false) ;
		}
		m_defaultServer = defaultServer ;
		if(m_defaultServer != null) {
			m_defaultServer.setDefaultServer(true) ;
		}
	}
	
	/**
	 * Write the MIWMSServers.xml to reflect the changes in the server information.
	 */
	public void writeToFile() {
		// Nothing is written inside an applet.
		if(VMInfo.isInsideApplet())
			return;
		
		// Nodes are re-attached for output and detached again after it, whether the write
		// succeeded or not.
		attachToRoot();
		final URL url = getClass().getResource("/" + WMS_SERVER_FILE_NAME);
		FileOutputStream fw = null;
		try {
			try {
				// Goes through URI so escaped characters in the resource path, such as %20, are
				// decoded to a file path.
				fw = new FileOutputStream(new URI(url.getFile()).getPath());
			} catch (URISyntaxException usex) {
				throw new IOException();
			}
			XMLUtils.output(m_doc, fw, "UTF-8");
			fw.flush();
		} catch (IOException ex) {
			// Write failures show a warning dialog and are not thrown to the caller.
			JOptionPane.showMessageDialog(null, m_rb.getString("Can_not_write_MIWMSServers_XML"), null, JOptionPane.WARNING_MESSAGE);
		} finally {
			if (fw != null)
				try {
					fw.close();
				} catch (IOException ignore) {
				}
		}
		detachFromRoot();
	}
}
