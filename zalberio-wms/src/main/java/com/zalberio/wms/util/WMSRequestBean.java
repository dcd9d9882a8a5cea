/*
 * Holds one parsed WMS request, whose type is fixed by the constructor chosen. Only the matching
 * sub-bean is set and the other stays null, while the exception format starts as the OGC XML type
 * and may be replaced.
 */
package com.zalberio.wms.util;

/**
 * A parsed WMS request: GetMap, GetFeatureInfo or GetCapabilities.
 */
public class WMSRequestBean
{
  private final String m_requestType;

  private WMSMapRequestBean m_mapRequestBean;

  private WMSFeatureInfoRequestBean m_featureInfoRequestBean;

  private String m_exceptionType = "application/vnd.ogc.se_xml";

  /**
   * A GetCapabilities request.
   */
  public WMSRequestBean()
  {
    // Neither sub-bean is set here, so both getters return null for this request.
    m_requestType = "GetCapabilities";
  }

  public WMSRequestBean(WMSMapRequestBean mapRequestBean)
  {
    m_requestType = "GetMap";
    m_mapRequestBean = mapRequestBean;
  }

  public WMSRequestBean(WMSFeatureInfoRequestBean featureInfoRequestBean)
  {
    m_requestType = "GetFeatureInfo";
    m_featureInfoRequestBean = featureInfoRequestBean;
  }

  /**
   * Throws a WMSException naming the parameter when its value is null. An empty value passes.
   */
  public static void validateRequiredParameter(String value, String paramName) throws WMSException
  {
    if (value == null)
    {
      // The cast selects the constructor with a String second argument, because a bare null would
      // also match the Document overload.
      throw new WMSException("Missing required parameter: " + paramName, (String) null);
    }
  }

  public String getRequestType()
  {
    // Always one of the three literals set by the constructors.
    return m_requestType;
  }

  public WMSMapRequestBean getMapRequestBean()
  {
    return m_mapRequestBean;
  }

  public WMSFeatureInfoRequestBean getFeatureInfoRequestBean()
  {
    return m_featureInfoRequestBean;
  }

  public String getExceptionType()
  {
    return m_exceptionType;
  }

  public void setExceptionType(String exceptionType)
  {
    m_exceptionType = exceptionType;
  }
}
