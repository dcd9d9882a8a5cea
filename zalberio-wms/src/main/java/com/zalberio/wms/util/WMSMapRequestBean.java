package com.zalberio.wms.util;

import java.awt.Color;
import java.util.List;

/**
 * A GetMap request: the map, one style per layer (null or "" for the server's default), the image
 * format, transparency and background colour.
 */
public class WMSMapRequestBean
{
  /**
   * White, the WMS default BGCOLOR.
   */
  public static final Color DEFAULT_BGCOLOR = Color.WHITE;

  private final WMSMapBean m_mapBean;

  private final List m_styleList;

  private final String m_mimeType;

  private boolean m_transparency = false;

  private Color m_bgColor = DEFAULT_BGCOLOR;

  public WMSMapRequestBean(WMSMapBean map, List styleNames, String mimeType)
  {
    m_mapBean = map;
    m_styleList = styleNames;
    m_mimeType = mimeType;
  }

  public void setTransparency(boolean transparency)
  {
    m_transparency = transparency;
  }

  public boolean getTransparency()
  {
    return m_transparency;
  }

  /**
   * Takes the WMS form "0xRRGGBB" as well as "#RRGGBB".
   */
  public void setBGColor(String bgColor)
  {
    m_bgColor = Color.decode(bgColor);
  }

  public Color getBGColor()
  {
    return m_bgColor;
  }

  public WMSMapBean getMapBean()
  {
    return m_mapBean;
  }

  public List getStyleList()
  {
    return m_styleList;
  }

  public String getMIMEType()
  {
    return m_mimeType;
  }
}
