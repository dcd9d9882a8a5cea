/*
 * Carries the map part of a request: the layer list, SRS, bounding box and pixel width and height,
 * each set once by the constructor and only read afterwards through the getters.
 */
package com.zalberio.wms.util;

import com.zalberio.util.DoubleRect;

import java.util.List;

/**
 * The map part that GetMap and GetFeatureInfo share: layers, SRS, bounding box and image size.
 */
public class WMSMapBean
{
  private final List m_layerList;

  private final String m_srs;

  private final DoubleRect m_bounds;

  private final int m_width;

  private final int m_height;

  public WMSMapBean(List layerNames, String srs, DoubleRect bbox, int width, int height)
  {
    // The caller's list is kept as given, not copied, so later changes made by the caller show
    // through getLayerList.
    m_layerList = layerNames;
    m_srs = srs;
    m_bounds = bbox;
    m_width = width;
    m_height = height;
  }

  public List getLayerList()
  {
    return m_layerList;
  }

  public String getSrs()
  {
    return m_srs;
  }

  public DoubleRect getBounds()
  {
    return m_bounds;
  }

  public int getWidth()
  {
    return m_width;
  }

  public int getHeight()
  {
    return m_height;
  }
}
