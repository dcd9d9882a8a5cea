/*
 * Tests WMSRequestFactory in both directions. build(Map) validates servlet-style parameters into a
 * WMSRequestBean, and build(bean) writes a canonical query string. Parsing that written query and
 * building again must reproduce the same string exactly. getMapRequestList, which batches layers
 * into one GetMap URL per run of the same server, is tested as well.
 */
package com.zalberio.wms.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.zalberio.util.DoubleRect;

import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.Test;

public class WMSRequestFactoryTest
{
  /**
   * Parses a query string as the servlet hands it on: upper-cased names, decoded values.
   */
  private static Map parse(String query) throws Exception
  {
    Map map = new HashMap();
    String[] pairs = query.split("&");
    for (int i = 0; i < pairs.length; i++)
    {
      // Each pair is expected to contain "="; without one, substring would throw.
      int eq = pairs[i].indexOf('=');
      map.put(pairs[i].substring(0, eq).toUpperCase(), URLDecoder.decode(pairs[i].substring(eq + 1), "UTF-8"));
    }
    return map;
  }

  /**
   * The lower-case and short forms here test normalization: "map" becomes GetMap, "epsg:4326"
   * becomes EPSG:4326, and "0xFF0A00" becomes #FF0A00.
   */
  private static Map getMapParams()
  {
    Map map = new HashMap();
    map.put("REQUEST", "map");
    map.put("LAYERS", "roads,rivers");
    map.put("STYLES", ",thin");
    map.put("SRS", "epsg:4326");
    map.put("BBOX", "-10,20,30.5,40");
    map.put("WIDTH", "200");
    map.put("HEIGHT", "100");
    map.put("FORMAT", "image/png");
    map.put("TRANSPARENT", "true");
    map.put("BGCOLOR", "0xFF0A00");
    map.put("EXCEPTIONS", "application/vnd.ogc.se_inimage");
    return map;
  }

  @Test
  public void getMapIsParsedAndWrittenBack() throws Exception
  {
    // Traced: SERVICE and VERSION are written first. BBOX integers come out as doubles, such as
    // -10 becoming -10.0. "#" and ":" are percent-encoded, and "true" becomes TRUE. Parameters
    // follow a fixed order whatever the HashMap order is.
    String query = WMSRequestFactory.build(WMSRequestFactory.build(getMapParams()));
    assertEquals("SERVICE=WMS&VERSION=1.1.1&REQUEST=GetMap&LAYERS=roads,rivers&SRS=EPSG%3A4326"
        + "&BBOX=-10.0,20.0,30.5,40.0&WIDTH=200&HEIGHT=100&STYLES=,thin&FORMAT=image%2Fpng"
        + "&TRANSPARENT=TRUE&BGCOLOR=%23FF0A00&EXCEPTIONS=application%2Fvnd.ogc.se_inimage", query);
    // What the factory writes, "#RRGGBB" included, reads back to the same request.
    assertEquals(query, WMSRequestFactory.build(WMSRequestFactory.build(parse(query))));
  }

  @Test
  public void getFeatureInfoIsParsedAndWrittenBack() throws Exception
  {
    Map map = new HashMap();
    map.put("REQUEST", "GetFeatureInfo");
    map.put("LAYERS", "roads");
    map.put("SRS", "EPSG:4326");
    map.put("BBOX", "0,0,10,10");
    map.put("WIDTH", "100");
    map.put("HEIGHT", "50");
    map.put("QUERY_LAYERS", "roads");
    map.put("X", "12");
    map.put("Y", "34");
    // The long request name is kept as given.
    WMSRequestBean bean = WMSRequestFactory.build(map);
    assertEquals("GetFeatureInfo", bean.getRequestType());
    String query = WMSRequestFactory.build(bean);
    // INFO_FORMAT and FEATURE_COUNT take their defaults; EXCEPTIONS is left out for XML.
    assertEquals("REQUEST=GetFeatureInfo&LAYERS=roads&SRS=EPSG%3A4326&BBOX=0.0,0.0,10.0,10.0"
        + "&WIDTH=100&HEIGHT=50&QUERY_LAYERS=roads&INFO_FORMAT=text%2Fxml&FEATURE_COUNT=1&X=12&Y=34", query);
    assertEquals(query, WMSRequestFactory.build(WMSRequestFactory.build(parse(query))));
  }

  @Test
  public void getCapabilitiesShortNameIsCanonical() throws Exception
  {
    Map map = new HashMap();
    map.put("REQUEST", "capabilities");
    assertEquals("REQUEST=GetCapabilities", WMSRequestFactory.build(WMSRequestFactory.build(map)));
  }

  @Test
  public void missingParameterIsRejectedButEmptyPasses() throws Exception
  {
    Map map = getMapParams();
    // An empty STYLES is accepted as an empty list and written back as an empty value.
    map.put("STYLES", "");
    assertTrue(WMSRequestFactory.build(map).getMapRequestBean().getStyleList().isEmpty());
    String query = WMSRequestFactory.build(WMSRequestFactory.build(map));
    assertTrue(query, query.indexOf("&STYLES=&FORMAT=") != -1);

    // A missing required parameter raises a WMSException that names it. An empty map fails on
    // REQUEST.
    map.remove("WIDTH");
    try
    {
      WMSRequestFactory.build(map);
      fail();
    }
    catch (WMSException e)
    {
      assertTrue(e.getMessage(), e.getMessage().indexOf("WIDTH") != -1);
    }
    try
    {
      WMSRequestFactory.build(new HashMap());
      fail();
    }
    catch (WMSException e)
    {
      assertTrue(e.getMessage(), e.getMessage().indexOf("REQUEST") != -1);
    }
  }

  @Test
  public void badBboxAndUnknownRequestAreRejected() throws Exception
  {
    // The cases are: three numbers only, minimum x above maximum x, equal minimum and maximum y,
    // and a request type the factory does not handle. Each is expected to raise
    // IllegalArgumentException rather than WMSException.
    String[][] cases = { { "BBOX", "1,2,3" }, { "BBOX", "5,0,1,1" }, { "BBOX", "0,5,1,5" }, { "REQUEST", "GetLegendGraphic" } };
    for (int i = 0; i < cases.length; i++)
    {
      Map map = getMapParams();
      map.put(cases[i][0], cases[i][1]);
      try
      {
        WMSRequestFactory.build(map);
        // The failure message names the value that was wrongly accepted.
        fail(cases[i][1]);
      }
      catch (IllegalArgumentException e)
      {
      }
    }
  }

  private static WMSLayer layer(String url, String name)
  {
    WMSLayer layer = new WMSLayer(url, null);
    layer.setName(name);
    return layer;
  }

  @Test
  public void mapRequestListGroupsConsecutiveLayersOfOneServer() throws Exception
  {
    List layers = new ArrayList();
    layers.add(layer("http://a/wms?", "a1"));
    layers.add(layer("http://a/wms?", "a2"));
    layers.add(layer("http://b/wms?map=x&", "b1"));
    layers.add(layer("http://b/wms?map=x&", "b2"));
    layers.add(layer("http://a/wms?", "a3"));
    // Traced: a1 and a2 share server a, b1 and b2 share server b, and a3 returns to a. That gives
    // three requests, because a3 is not merged with the earlier run for a.
    List requests = WMSRequestFactory.getMapRequestList(layers, new DoubleRect(0, 0, 10, 10), "EPSG:4326",
        100, 100, "image/png", "0x00FF00", true);

    assertEquals(3, requests.size());
    for (int i = 0; i < requests.size(); i++)
    {
      String request = (String) requests.get(i);
      // the server URL's own query is kept, with a single '?'
      assertEquals(request, request.indexOf('?'), request.lastIndexOf('?'));
    }
    String first = (String) requests.get(0);
    assertTrue(first, first.startsWith("http://a/wms?"));
    // Parsing starts at SERVICE= so the server URL's own query, such as map=x, is skipped.
    Map params = parse(first.substring(first.indexOf("SERVICE=")));
    assertEquals("a1,a2", params.get("LAYERS"));
    // Every layer asks for the server's default style.
    assertEquals(",", params.get("STYLES"));
    // The 0x form passed in comes back as "#00FF00" once decoded.
    assertEquals("#00FF00", params.get("BGCOLOR"));
    // Although transparent is true, the first request omits TRANSPARENT, while the next one sends
    // TRUE.
    assertFalse(params.containsKey("TRANSPARENT"));

    String second = (String) requests.get(1);
    assertTrue(second, second.startsWith("http://b/wms?map=x&"));
    params = parse(second.substring(second.indexOf("SERVICE=")));
    assertEquals("b1,b2", params.get("LAYERS"));
    assertEquals("TRUE", params.get("TRANSPARENT"));

    String third = (String) requests.get(2);
    assertEquals("a3", parse(third.substring(third.indexOf("SERVICE="))).get("LAYERS"));
  }
}
