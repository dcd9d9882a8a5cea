/*
 * Holds a WMS server's version, exception formats, layers and request types exactly as passed to
 * the constructor, and the getters return those same list objects.
 */
package com.zalberio.wms.util;

import java.util.List;

public class WMSServerCapabilities {

	private String m_version;
	private List m_exceptionList;
	private List m_layers;
	private List m_requestTypes;

	public WMSServerCapabilities(String version, List exceptionList, List layers, List requestTypes) {
		m_version = version;
		m_layers = layers;
		m_exceptionList = exceptionList;
		m_requestTypes = requestTypes;
	}

	public List getExceptionList() {
		return m_exceptionList;
	}

	public List getLayers() {
		return m_layers;
	}

	public String getVersion() {
		return m_version;
	}
	
	public List getRequestTypes(){
		return m_requestTypes;
	}

}
