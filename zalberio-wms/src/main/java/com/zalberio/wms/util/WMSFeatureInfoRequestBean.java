package com.zalberio.wms.util;

import com.zalberio.util.DoublePoint;

import java.util.List;

/**
 * A GetFeatureInfo request: the map it was made on, the layers to query and the pixel.
 */
public class WMSFeatureInfoRequestBean
{
  private final WMSMapBean m_mapBean;

  private final List m_queryLayerList;

  private final DoublePoint m_queryPoint;

  /**
   * INFO_FORMAT; text/xml is the only format the servlet offers.
   */
  private String m_mimeType = "text/xml";

  /**
   * FEATURE_COUNT; 1 is the WMS default.
   */
  private int m_featureCount = 1;

  public WMSFeatureInfoRequestBean(WMSMapBean map, List queryLayerNames, DoublePoint pixel)
  {
    m_mapBean = map;
    m_queryLayerList = queryLayerNames;
    m_queryPoint = pixel;
  }

  public void setMIMEType(String mimeType)
  {
    m_mimeType = mimeType;
  }

  public void setFeatureCount(int featureCount)
  {
    m_featureCount = featureCount;
  }

  public WMSMapBean getMapBean()
  {
    return m_mapBean;
  }

  /**
   * The QUERY_LAYERS names.
   */
  public List getLayerList()
  {
    return m_queryLayerList;
  }

  public String getMIMEType()
  {
    return m_mimeType;
  }

  public int getFeatureCount()
  {
    return m_featureCount;
  }

  public DoublePoint getQueryPoint()
  {
    return m_queryPoint;
  }
}
