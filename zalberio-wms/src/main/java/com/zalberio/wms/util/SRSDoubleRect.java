package com.zalberio.wms.util;

import com.zalberio.util.DoubleRect;

/**
 * A layer's BoundingBox: a rectangle in the named SRS, with its optional resolutions.
 */
public class SRSDoubleRect extends DoubleRect
{
  public double resx;

  public double resy;

  private String m_srs;

  public SRSDoubleRect()
  {
    super();
  }

  public void setSRS(String srs)
  {
    m_srs = srs;
  }

  public String getSRS()
  {
    return m_srs;
  }
}
