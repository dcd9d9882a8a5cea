package com.zalberio.wms.util;

/**
 * A style that a server offers for a layer.
 */
public class WMSLayerStyle
{
  private String m_name;

  private String m_title;

  private String m_abstract;

  public WMSLayerStyle()
  {
  }

  public void setName(String name)
  {
    m_name = name;
  }

  public void setTitle(String title)
  {
    m_title = title;
  }

  public void setAbstract(String abstractText)
  {
    m_abstract = abstractText;
  }

  /**
   * The style name sent in STYLES; null stands for the server's default style.
   */
  public String getName()
  {
    return m_name;
  }
}
