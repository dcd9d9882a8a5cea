package com.zalberio.examples;

import com.zalberio.dp.TableInfo;
import com.zalberio.dp.wms.WMSRasterDataProvider;
import com.zalberio.dp.wms.WMSRasterTableDescHelper;
import com.zalberio.util.DoubleRect;
import com.zalberio.wms.util.SRSDoubleRect;
import com.zalberio.wms.util.WMSException;
import com.zalberio.wms.util.WMSLayer;
import com.zalberio.wms.util.WMSLayerStyle;
import com.zalberio.wms.util.WMSMapBean;
import com.zalberio.wms.util.WMSMapRequestBean;
import com.zalberio.wms.util.WMSRequestType;
import com.zalberio.wms.util.WMSServer;
import com.zalberio.wms.util.WMSServerConnection;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.FileNotFoundException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.IdentityHashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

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
    if (args.length != 1 && args.length != 4)
    {
      System.err.println("Usage: WMSClientExample serverUrl [layer1,layer2,... srs out.png]");
      return;
    }
    try
    {
      WMSServerConnection connection = WMSServerConnection.open(args[0]);
      printCapabilities(connection.getServer());
      if (args.length == 4)
      {
        getMap(connection, args[0], Arrays.asList(args[1].split(",")), args[2], new File(args[3]));
      }
    }
    catch (Exception e)
    {
      printError(e);
    }
  }

  private static void printCapabilities(WMSServer server)
  {
    System.out.println("Title:    " + server.getTitle());
    System.out.println("Version:  " + server.getVersion());
    System.out.println("Abstract: " + server.getAbstract());
    for (Iterator it = server.getRequestTypes().iterator(); it.hasNext();)
    {
      WMSRequestType type = (WMSRequestType) it.next();
      if ("GetMap".equals(type.getType()))
      {
        System.out.println("GetMap formats: " + type.getFormats());
      }
    }
    System.out.println("Layers:");
    // The server lists only named layers; their unnamed group layers are printed as they come up.
    Map printed = new IdentityHashMap();
    for (Iterator it = server.getLayers().iterator(); it.hasNext();)
    {
      List path = new ArrayList();
      for (WMSLayer layer = (WMSLayer) it.next(); layer != null; layer = layer.getParentLayer())
      {
        path.add(0, layer);
      }
      for (int depth = 0; depth < path.size(); depth++)
      {
        WMSLayer layer = (WMSLayer) path.get(depth);
        if (printed.put(layer, layer) == null)
        {
          printLayer(layer, depth);
        }
      }
    }
  }

  private static void printLayer(WMSLayer layer, int depth)
  {
    StringBuffer indent = new StringBuffer("  ");
    for (int i = 0; i < depth; i++)
    {
      indent.append("    ");
    }
    System.out.println(indent + "- " + (layer.getName() == null ? "(no name)" : layer.getName()) + ": " + layer.getTitle());
    // SRS, box and styles are inherited; they are printed where they differ from the parent's.
    WMSLayer parent = layer.getParentLayer();
    if (parent == null || !layer.getSrs().equals(parent.getSrs()))
    {
      System.out.println(indent + "  SRS: " + layer.getSrs());
    }
    if (layer.getLatLongBoundingBox() != null && (parent == null || layer.getLatLongBoundingBox() != parent.getLatLongBoundingBox()))
    {
      System.out.println(indent + "  LatLonBoundingBox: " + toString(layer.getLatLongBoundingBox()));
    }
    for (Iterator it = layer.getBoundingBoxes().iterator(); it.hasNext();)
    {
      SRSDoubleRect box = (SRSDoubleRect) it.next();
      System.out.println(indent + "  BoundingBox " + box.getSRS() + ": " + toString(box));
    }
    if (parent == null || !layer.getStyles().equals(parent.getStyles()))
    {
      List styleNames = new ArrayList();
      for (Iterator it = layer.getStyles().iterator(); it.hasNext();)
      {
        styleNames.add(((WMSLayerStyle) it.next()).getName());
      }
      System.out.println(indent + "  Styles: " + styleNames);
    }
  }

  /**
   * Requests the layers over the bounds the library works out for them in the SRS, with each
   * layer's default style, and writes the image as PNG.
   */
  private static void getMap(WMSServerConnection connection, String serverUrl, List layerNames, String srs, File out) throws Exception
  {
    List styles = new ArrayList();
    for (int i = 0; i < layerNames.size(); i++)
    {
      styles.add("");
    }
    WMSRasterTableDescHelper table = new WMSRasterTableDescHelper("example", layerNames, styles, srs, "image/png");
    TableInfo tableInfo = new WMSRasterDataProvider(serverUrl).getTableInfo(table);
    DoubleRect bounds = tableInfo.getBounds();
    int height = Math.max(1, (int) Math.round(IMAGE_WIDTH * bounds.height() / bounds.width()));
    System.out.println("GetMap " + layerNames + " in " + srs + ", BBOX " + toString(bounds) + ", " + IMAGE_WIDTH + "x" + height);

    WMSMapBean map = new WMSMapBean(layerNames, srs, bounds, IMAGE_WIDTH, height);
    BufferedImage image = connection.getMap(new WMSMapRequestBean(map, styles, "image/png"));
    ImageIO.write(image, "png", out);
    System.out.println("Wrote " + out.getAbsolutePath());
  }

  private static void printError(Throwable e)
  {
    // The client wraps a server's exception report at connect time in a RuntimeException.
    if (e instanceof RuntimeException && e.getCause() instanceof WMSException)
    {
      e = e.getCause();
    }
    // HttpURLConnection reports a page that is not there by its URL alone.
    String notFound = e instanceof FileNotFoundException ? "not found: " : "";
    System.err.println("Error: " + notFound + (e.getMessage() == null ? e.toString() : e.getMessage()));
    if (e instanceof WMSException)
    {
      String[] messages = ((WMSException) e).getMessages();
      String[] codes = ((WMSException) e).getCodes();
      for (int i = 0; i < messages.length; i++)
      {
        System.err.println("  " + (codes[i] == null ? "" : codes[i] + ": ") + messages[i]);
      }
    }
  }

  private static String toString(DoubleRect r)
  {
    return r.xmin + "," + r.ymin + "," + r.xmax + "," + r.ymax;
  }
}
