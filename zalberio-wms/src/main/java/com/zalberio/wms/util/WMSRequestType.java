package com.zalberio.wms.util;

import java.util.ArrayList;
import java.util.List;

/**
 * A request a server lists in its capabilities, such as GetMap, with the formats it offers for it.
 */
public class WMSRequestType
{
  private final String m_type;

  private final List m_formats = new ArrayList();

  public WMSRequestType(String type)
  {
    m_type = type;
  }

  public void addFormat(String format)
  {
    m_formats.add(format);
  }

  public String getType()
  {
    return m_type;
  }

  public List getFormats()
  {
    return m_formats;
  }

  public boolean isFormatSupported(String format)
  {
    return m_formats.contains(format);
  }
}
