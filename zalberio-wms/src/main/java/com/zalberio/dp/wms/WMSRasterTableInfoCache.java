/*
 * Holds one WMSRasterTableInfo per distinct descriptor, server URL and raster flag in a static
 * map, creating it on the first request so later requests reuse it together with its lazily loaded
 * bounds. Entries stay until clear(), which empties the map but leaves the hit and miss counts as
 * they are.
 */
package com.zalberio.dp.wms;

import com.zalberio.mapj.MXJLog;

import java.util.HashMap;
import java.util.Map;

import org.apache.commons.logging.Log;

/**
 * Static cache of TableInfo objects for the WMSRasterDataProvider
 */
public class WMSRasterTableInfoCache {

	private static final Log LOG = MXJLog.getLog("com.zalberio.dp.wms.WMSRasterTableInfoCache");

	/**
	 * Unbounded map with no eviction. getTableInfo and clear() synchronize on it.
	 */
	private static final Map CACHE = new HashMap();

	private static int m_hits = 0;
	private static int m_misses = 0;

	private WMSRasterTableInfoCache() {
	}


	public static final WMSRasterTableInfo getTableInfo(WMSRasterTableDescHelper tdHelper, String wmsServer, boolean bHasRaster) {
		// The key is built outside the lock; its hash is computed on the first map lookup.
		WmsTableInfoCacheKey key = new WmsTableInfoCacheKey(tdHelper, wmsServer, bHasRaster);
		// Lookup and insert run under one lock, so concurrent misses for equal keys leave a single
		// entry.
		synchronized (CACHE) {
			WMSRasterTableInfo tableInfo = (WMSRasterTableInfo)CACHE.get(key);
			if(tableInfo == null)
			{
				m_misses++;
				tableInfo = new WMSRasterTableInfo(tdHelper, wmsServer, bHasRaster);
				CACHE.put(key, tableInfo);
			}
			else
			{
				m_hits++;
			}
			return tableInfo;
		}
	}

	public static final void clear() {
		synchronized (CACHE) {
			CACHE.clear();
		}
	}

	public static final int getHits() {
		return m_hits;
	}

	public static final int getMisses() {
		return m_misses;
	}

	/**
	 * Equality combines the helper's equals with the server string and the flag; no field is
	 * reassigned after construction except the cached hash.
	 */
	private static class WmsTableInfoCacheKey {

		private WMSRasterTableDescHelper m_tdHelper;
		private String m_wmsString;
		private boolean m_bHasRaster;
		private boolean m_bHashCalculated;
		private int m_hashCode;


		public WmsTableInfoCacheKey(WMSRasterTableDescHelper tdHelper,
				String wmsString,
				boolean bHasRaster) {
			super();

			m_bHasRaster = bHasRaster;

			m_tdHelper = tdHelper;
			m_wmsString = wmsString;

			m_bHashCalculated = false;
		}

		/* (non-Javadoc)
		 * @see java.lang.Object#equals(java.lang.Object)
		 */
		public boolean equals(Object obj) {
			if(!(obj instanceof WmsTableInfoCacheKey)) {
				return false;
			}

			WmsTableInfoCacheKey key = (WmsTableInfoCacheKey)obj;

			// Cheapest check first: the flag, then the URL, then the descriptor.
			if((m_bHasRaster != key.m_bHasRaster)
					|| !m_wmsString.equals(key.m_wmsString)
					|| !m_tdHelper.equals(key.m_tdHelper)) {
				return false;
			}

			return true;
		}

		/* (non-Javadoc)
		 * @see java.lang.Object#hashCode()
		 */
		public int hashCode() {
			// Computed once and reused; starting from 0 it is 1369h + 37s + 1 for helper hash h,
			// server hash s and raster true, wrapping on int overflow.
			if(!m_bHashCalculated){
				int result = m_hashCode;

				result = 37 * result + m_tdHelper.hashCode();
				result = 37 * result + m_wmsString.hashCode();
				result = 37 * result + (m_bHasRaster ? 1 : 0);
				m_hashCode = result;
				m_bHashCalculated = true;
			}
			return m_hashCode;
		}
	}
}
