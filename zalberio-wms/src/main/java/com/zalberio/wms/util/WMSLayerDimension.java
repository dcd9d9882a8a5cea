package com.zalberio.wms.util;

/**
 * A Dimension that a server declares for a layer.
 */
public class WMSLayerDimension
{
  private String m_name;

  private String m_units;

  private String m_unitSymbol;

  public WMSLayerDimension()
  {
  }

  public void setName(String name)
  {
    m_name = name;
  }

  public void setUnits(String units)
  {
    m_units = units;
  }

  public void setUnitSymbol(String unitSymbol)
  {
    m_unitSymbol = unitSymbol;
  }
}
