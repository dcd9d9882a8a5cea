/*
 * Prints a WMS server's title, version, abstract and GetMap formats, then each named layer with
 * its SRS names, long/lat box and style names. With four arguments it also saves one PNG of the
 * given layers. One connection serves both the capabilities and the final GetMap request. The
 * image bounds come from the table info of a data provider for the same URL.
 */
package com.zalberio.examples;

import com.zalberio.dp.wms.WMSRasterDataProvider;
import com.zalberio.dp.wms.WMSRasterTableDescHelper;
import com.zalberio.util.DoubleRect;
import com.zalberio.wms.util.WMSLayer;
import com.zalberio.wms.util.WMSLayerStyle;
import com.zalberio.wms.util.WMSMapBean;
import com.zalberio.wms.util.WMSMapRequestBean;
import com.zalberio.wms.util.WMSRequestType;
import com.zalberio.wms.util.WMSServer;
import com.zalberio.wms.util.WMSServerConnection;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;

import javax.imageio.ImageIO;

/**
 * Example of the WMS client library. It prints a server's capabilities and, given layers, an SRS
 * and a file name, saves one GetMap image of those layers over their bounds as PNG.
 * <p>
 * Usage: WMSClientExample serverUrl [layer1,layer2,... srs out.png]
 */
public class WMSClientExample
{
  private static final int IMAGE_WIDTH = 512;

  public static void main(String[] args)
  {
    // Only one or four arguments are accepted, because the GetMap step needs the layers, the SRS
    // and the file name together.
    if (args.length != 1 && args.length != 4)
    {
      System.err.println("Usage: WMSClientExample serverUrl [layer1,layer2,... srs out.png]");
      return;
    }
    try
    {
      WMSServerConnection connection = WMSServerConnection.open(args[0]);
      WMSServer server = connection.getServer();
      System.out.println("Title:    " + server.getTitle());
      System.out.println("Version:  " + server.getVersion());
      System.out.println("Abstract: " + server.getAbstract());
      for (Iterator it = server.getRequestTypes().iterator(); it.hasNext();)
      {
        WMSRequestType type = (WMSRequestType) it.next();
        // The constant goes first, so a request type with a null name just fails the match.
        if ("GetMap".equals(type.getType()))
        {
          System.out.println("GetMap formats: " + type.getFormats());
        }
      }
      // The server lists its named layers.
      System.out.println("Layers:");
      for (Iterator it = server.getLayers().iterator(); it.hasNext();)
      {
        WMSLayer layer = (WMSLayer) it.next();
        List styleNames = new ArrayList();
        for (Iterator styles = layer.getStyles().iterator(); styles.hasNext();)
        {
          // A style name may be null for the server's default style, and the list also includes
          // styles inherited from parent layers.
          styleNames.add(((WMSLayerStyle) styles.next()).getName());
        }
        System.out.println("  - " + layer.getName() + ": " + layer.getTitle());
        System.out.println("    SRS: " + layer.getSrs());
        // The box falls back to the nearest parent's, and toString prints null when no layer in
        // the chain has one.
        System.out.println("    LatLonBoundingBox: " + toString(layer.getLatLongBoundingBox()));
        System.out.println("    Styles: " + styleNames);
      }

      if (args.length == 4)
      {
        // The layers with their default styles, over the bounds the library works out for them.
        List layerNames = Arrays.asList(args[1].split(","));
        List styles = new ArrayList();
        for (int i = 0; i < layerNames.size(); i++)
        {
          // One empty name per layer asks for that layer's default style, so this list must match
          // layerNames in length.
          styles.add("");
        }
        WMSRasterTableDescHelper table = new WMSRasterTableDescHelper("example", layerNames, styles, args[2], "image/png");
        DoubleRect bounds = new WMSRasterDataProvider(args[0]).getTableInfo(table).getBounds();
        // Height keeps the aspect ratio of the bounds: a 360 by 180 box gives 512 * 180 / 360 =
        // 256, and Math.max keeps at least 1 pixel for very wide boxes.
        int height = Math.max(1, (int) Math.round(IMAGE_WIDTH * bounds.height() / bounds.width()));
        WMSMapBean map = new WMSMapBean(layerNames, args[2], bounds, IMAGE_WIDTH, height);
        ImageIO.write(connection.getMap(new WMSMapRequestBean(map, styles, "image/png")), "png", new File(args[3]));
        System.out.println("Wrote " + args[3] + ", " + IMAGE_WIDTH + "x" + height + ", BBOX " + toString(bounds));
      }
    }
    catch (Exception e)
    {
      // Any failure ends the run with only its message and no stack trace.
      System.err.println("Error: " + e.getMessage());
    }
  }

  private static String toString(DoubleRect r)
  {
    // The four values come out comma-separated in the order of a WMS BBOX parameter.
    return r == null ? null : r.xmin + "," + r.ymin + "," + r.xmax + "," + r.ymax;
  }
}
