package com.zalberio.beans.addlayer.wms;

/**
 * Interface of the WMS Server Information.
 */
public interface IWMSServerInfo {
	/**
	 * Get the server name.
	 * @return the server name.
	 */
	String getName() ;

	/**
	 * Set the server name.
	 * @param name the server name.
	 */
	void setName(final String name) ;

	/**
	 * Get the server url.
	 * @return the server url.
	 */
	String getUrl() ;

	/**
	 * Set the server url.
	 * @param url the server url.
	 */
	void setUrl(final String url) ;

	/**
	 * Check if this server is the default server.
	 * @return true if it is the default server false otherwise.
	 */
	boolean isDefaultServer();
	
	/**
	 * Set if this server is the default server.
	 * @param isDefault true if it is the default server false otherwise.
	 */
	void setDefaultServer(boolean isDefault);

	/**
	 * Create a clone of the server information.
	 * @return a new IWMSServerInfo instance.
	 */
	IWMSServerInfo getCopy();
}
