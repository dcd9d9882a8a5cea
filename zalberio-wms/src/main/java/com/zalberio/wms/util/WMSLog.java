package com.zalberio.wms.util;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * The log of the WMS classes, handed on to commons-logging.
 */
public final class WMSLog
{
  private static final Log LOG = LogFactory.getLog("com.zalberio.wms");

  private WMSLog()
  {
  }

  public static Log getLog()
  {
    return LOG;
  }
}
