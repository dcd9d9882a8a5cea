package com.zalberio.wms.util;

import com.zalberio.util.DoubleRect;

import java.util.ArrayList;
import java.util.List;

/**
 * A layer of a server's capabilities. Layers nest; as in WMS 1.1.1, a layer inherits the SRS
 * names, styles and LatLonBoundingBox of its parents.
 */
public class WMSLayer
{
  private final String m_serverUrl;

  private final WMSLayer m_parentLayer;

  private String m_queryable;

  private String m_cascaded;

  private String m_opaque;

  private String m_noSubsets;

  private String m_fixedWidth;

  private String m_fixedHeight;

  private String m_name;

  private String m_title;

  private String m_abstract;

  private List m_srs = new ArrayList();

  private DoubleRect m_latLongBoundingBox;

  private List m_boundingBoxes = new ArrayList();

  private List m_dimensions = new ArrayList();

  private List m_styles = new ArrayList();

  /**
   * No style is ever selected, so requests ask for the server's default style (no name).
   */
  private final WMSLayerStyle m_selectedStyle = new WMSLayerStyle();

  /**
   * @param serverUrl the server's GetMap URL
   * @param parent the enclosing layer, null for the top layer
   */
  public WMSLayer(String serverUrl, WMSLayer parent)
  {
    m_serverUrl = serverUrl;
    m_parentLayer = parent;
  }

  public void setQueryable(String queryable)
  {
    m_queryable = queryable;
  }

  public void setCascaded(String cascaded)
  {
    m_cascaded = cascaded;
  }

  public void setOpaque(String opaque)
  {
    m_opaque = opaque;
  }

  public void setNoSubsets(String noSubsets)
  {
    m_noSubsets = noSubsets;
  }

  public void setFixedWidth(String fixedWidth)
  {
    m_fixedWidth = fixedWidth;
  }

  public void setFixedHeight(String fixedHeight)
  {
    m_fixedHeight = fixedHeight;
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

  public void addSrs(String srs)
  {
    m_srs.add(srs);
  }

  public void setLatLongBoundingBox(DoubleRect latLongBoundingBox)
  {
    m_latLongBoundingBox = latLongBoundingBox;
  }

  public void addBoundingBox(SRSDoubleRect boundingBox)
  {
    m_boundingBoxes.add(boundingBox);
  }

  public void addDimension(WMSLayerDimension dimension)
  {
    m_dimensions.add(dimension);
  }

  public void addStyle(WMSLayerStyle style)
  {
    m_styles.add(style);
  }

  /**
   * The name, or null for a layer that only groups others.
   */
  public String getName()
  {
    return m_name;
  }

  public String getTitle()
  {
    return m_title;
  }

  /**
   * This layer's SRS names, then those it inherits that it does not list itself.
   */
  public List getSrs()
  {
    List srs = new ArrayList(m_srs);
    if (m_parentLayer != null)
    {
      List inherited = m_parentLayer.getSrs();
      for (int i = 0; i < inherited.size(); i++)
      {
        if (!srs.contains(inherited.get(i)))
        {
          srs.add(inherited.get(i));
        }
      }
    }
    return srs;
  }

  public WMSLayer getParentLayer()
  {
    return m_parentLayer;
  }

  /**
   * This layer's styles, then those it inherits.
   */
  public List getStyles()
  {
    List styles = new ArrayList(m_styles);
    if (m_parentLayer != null)
    {
      styles.addAll(m_parentLayer.getStyles());
    }
    return styles;
  }

  /**
   * The layer's own box, else the nearest parent's; null when none has one.
   */
  public DoubleRect getLatLongBoundingBox()
  {
    if (m_latLongBoundingBox == null && m_parentLayer != null)
    {
      return m_parentLayer.getLatLongBoundingBox();
    }
    return m_latLongBoundingBox;
  }

  public List getBoundingBoxes()
  {
    return m_boundingBoxes;
  }

  public WMSLayerStyle getSelectedStyle()
  {
    return m_selectedStyle;
  }

  public String getServerURL()
  {
    return m_serverUrl;
  }
}
