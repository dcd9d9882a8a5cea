package com.zalberio.examples;

import com.zalberio.beans.addlayer.AddLayerWizard;
import com.zalberio.beans.addlayer.wms.PageWMSRasterLayer;
import com.zalberio.coordsys.CoordSys;
import com.zalberio.dp.wms.UnknownCoordSys;
import com.zalberio.dp.wms.WMSRasterDataProviderHelper;
import com.zalberio.dp.wms.WMSRasterTableDescHelper;
import com.zalberio.mapj.DataLayer;
import com.zalberio.mapj.MapJ;

import javax.swing.SwingUtilities;

/**
 * Example of the Add Layer wizard's WMS page. The host's wizard is played by its stand-in: it
 * shows the page, calls it on Next as the wizard does, and this example then prints what the page
 * handed over. The page lists the servers of MIWMSServers.xml, so start the project's WMS server
 * first.
 * <p>
 * Usage: AddLayerExample [edit [providerURL layerName]]
 * <br>
 * With "edit" the page opens in edit mode for a WMS raster layer built from its named resource,
 * by default raster/basemap of file:stubs/namedres.
 */
public class AddLayerExample
{
  public static void main(String[] args) throws Exception
  {
    DataLayer layer = null;
    if (args.length > 0 && args[0].equals("edit"))
    {
      String providerUrl = args.length > 1 ? args[1] : "file:stubs/namedres";
      String layerName = args.length > 2 ? args[2] : "raster/basemap";
      layer = (DataLayer) new MapJ().getLayers().addNamedLayer(providerUrl, null, layerName);
      System.out.println("Editing " + layerName + ":");
      print((WMSRasterDataProviderHelper) layer.getDataProviderRef().getDataProviderHelper(),
            (WMSRasterTableDescHelper) layer.getTableDescHelper());
    }

    final DataLayer layerToEdit = layer;
    final AddLayerWizard[] wizard = new AddLayerWizard[1];
    SwingUtilities.invokeAndWait(new Runnable()
    {
      public void run()
      {
        wizard[0] = new AddLayerWizard(new PageWMSRasterLayer(), layerToEdit);
        // modal: returns when Next is accepted or the wizard is cancelled
        wizard[0].setVisible(true);
      }
    });

    if (wizard[0].getTableDescHelper() == null)
    {
      System.out.println("Cancelled.");
    }
    else
    {
      System.out.println("The page handed over:");
      print((WMSRasterDataProviderHelper) wizard[0].getDataProviderHelper(),
            (WMSRasterTableDescHelper) wizard[0].getTableDescHelper());
    }
  }

  private static void print(WMSRasterDataProviderHelper dataProviderHelper,
                            WMSRasterTableDescHelper tableDescHelper)
  {
    CoordSys coordSys = tableDescHelper.getCoordSys();
    System.out.println("  Server URL: " + dataProviderHelper.getWmsServer());
    System.out.println("  Table name: " + tableDescHelper.getTableName());
    System.out.println("  Layers:     " + tableDescHelper.getLayerNames());
    // null stands for the server's default style
    System.out.println("  Styles:     " + tableDescHelper.getStyles());
    System.out.println("  SRS:        " + (coordSys instanceof UnknownCoordSys
        ? ((UnknownCoordSys) coordSys).getActualSrsName() : coordSys.getSrsName()));
    System.out.println("  Format:     " + tableDescHelper.getFormat());
  }
}
