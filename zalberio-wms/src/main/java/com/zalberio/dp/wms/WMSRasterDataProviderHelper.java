package com.zalberio.dp.wms;

import com.zalberio.dp.DataProviderHelper;
import com.zalberio.util.Verify;

/**
 * This is simple data provider helper class constructed with the url to a valid WMS server.
 */
public class WMSRasterDataProviderHelper implements DataProviderHelper {
    /**
     * The url for the wms server, set in the constructor.
     */
    private String m_wmsServer;

    /**
     * Creates a WMSRasterDataProviderHelper with the specified url.
     * @param wmsServer the url to the wms server, cannot be null.
     */
    public WMSRasterDataProviderHelper(String wmsServer) {
        // Fails at construction, so a null URL never reaches a connection attempt.
        Verify.notNull(wmsServer, "wmsServer");

        m_wmsServer = wmsServer;
    }

    /**
     * Gets the wms url sent in the constructor
     * @return the wms server url passed in the constructor
     */
    public String getWmsServer() {
        return m_wmsServer;
    }

}
