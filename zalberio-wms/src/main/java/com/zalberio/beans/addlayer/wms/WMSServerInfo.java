package com.zalberio.beans.addlayer.wms;

import org.jdom.Element;

/**
 * WMSServerInfo contains the informations of the WMS server.
 */
public final class WMSServerInfo {
	private Element m_serverNode ;
	
	/**
	 * Wraps the given element itself, not a copy, so edits change that element directly.
	 */
	WMSServerInfo(final Element serverNode) {
		m_serverNode = serverNode ;
	}

	/**
	 * Constructor of WMSServerInfo.
	 * @param name name of the server.
	 * @param url url of the server.
	 */
	public WMSServerInfo(final String name, final String url) {
		// Null name or url becomes empty text, so the child elements always exist for the setters.
		final String sName = (name == null) ? "" : name ;
		final String sUrl = (url == null) ? "" : url ;
		final Element serverElem = new Element(WMSServerInfoXML.MI_WMS_SERVER);
		final Element nameElem = new Element(WMSServerInfoXML.MI_WMS_DESC) ;
		nameElem.setText(sName) ;
		final Element urlElem = new Element(WMSServerInfoXML.MI_WMS_URL) ;
		urlElem.setText(sUrl) ;
		serverElem.addContent(nameElem) ;
		serverElem.addContent(urlElem) ;
		m_serverNode = serverElem ;
	}

	public WMSServerInfo(final WMSServerInfo serverInfo) {
		// Deep clone, so edits to the copy never reach the source element.
		m_serverNode = (Element) serverInfo.getServerNode().clone() ;
	}

	/**
	 * Get the server name.
	 * @return the server name.
	 */
	public String getName() {
		return m_serverNode.getChildText(WMSServerInfoXML.MI_WMS_DESC) ;
	}
	
	/**
	 * Set the server name.
	 * @param name the server name.
	 */
	public void setName(final String name) {
		m_serverNode.getChild(WMSServerInfoXML.MI_WMS_DESC).setText(name) ;
	}
	
	/**
	 * Get the server url.
	 * @return the server url.
	 */
	public String getUrl() {
		return m_serverNode.getChildText(WMSServerInfoXML.MI_WMS_URL) ;
	}
	
	/**
	 * Set the server url.
	 * @param url the server url.
	 */
	public void setUrl(final String url) {
		m_serverNode.getChild(WMSServerInfoXML.MI_WMS_URL).setText(url) ;
	}
	
	/**
	 * Check if this server is the default server.
	 * @return true if it is the default server false otherwise.
	 */
	public boolean isDefaultServer() {
		// Being the default server means having a Default child element; it has no text.
		return m_serverNode.getChild(WMSServerInfoXML.MI_WMS_DEFAULT) != null ;
	}
	
	/**
	 * Set if this server is the default server.
	 * @param isDefaultServer true if it is the default server false otherwise.
	 */
	public void setDefaultServer(final boolean isDefaultServer) {
		// Adds or removes the Default child only when needed, so it never appears twice.
		if(isDefaultServer) {
			if(!isDefaultServer()) {
				m_serverNode.addContent(new Element(WMSServerInfoXML.MI_WMS_DEFAULT)) ;
			}
		} else {
			if(isDefaultServer()) {
				m_serverNode.removeChild(WMSServerInfoXML.MI_WMS_DEFAULT) ;
			}
		}
	}
	
	/**
	 * Get the JDOM element contains the information for this server.
	 * @return JDOM element contains the information for this server.
	 */
	public Element getServerNode() {
		return m_serverNode ;
	}

	public String toString() {
		return getName() ;
	}
}
