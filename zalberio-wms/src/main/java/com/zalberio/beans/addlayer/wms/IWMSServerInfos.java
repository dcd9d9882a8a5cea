package com.zalberio.beans.addlayer.wms;

import java.util.List;

/**
 * The Interface of the WMS Server information collection.
 */
public interface IWMSServerInfos {
	/**
	 * Get the server information list.
	 * @return the server information list.
	 */
	List getServerInfos() ;

	/**
	 * Get current default server.
	 * @return default server information.
	 */
	IWMSServerInfo getDefaultServer() ;

	/**
	 * Set the default server of the collection.
	 * @param defaultServer default server of the collection.
	 */
	void setDefaultServer(final IWMSServerInfo defaultServer) ;

	/**
	 * Set the default server at the index.
	 * @param index index of the default server.
	 */
	void setDefaultServer(final int index) ;

	/**
	 * Create a copy which is the clone of the instance.
	 * @return a cloned IWMSServerInfos.
	 */
	IWMSServerInfos getCopy();
	
	/**
	 * Create an IWMSServerInfo instance
	 * @param description description of the server
	 * @param url url address of the server
	 * @return created instance.
	 */
	IWMSServerInfo createServerInfo(final String description, final String url);
}
