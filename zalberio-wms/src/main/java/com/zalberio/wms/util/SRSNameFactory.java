package com.zalberio.wms.util;

import com.zalberio.coordsys.CoordSys;
import com.zalberio.util.MIPrjFileFactory;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

/**
 * Lists the SRS names of the coordinate systems in the engine's catalogue, as a WMS server
 * advertises them.
 */
public final class SRSNameFactory
{
  private static final String EPSG = "EPSG";

  private SRSNameFactory()
  {
  }

  /**
   * @param epsgOnly true to merge distinct systems that share an EPSG code into one entry,
   * "EPSG:code"
   * @return the SRS names, each once whatever its case, in catalogue order
   */
  public static Collection getSRSNames(boolean epsgOnly)
  {
    List names = new ArrayList();
    Set seen = new HashSet();
    for (Iterator it = MIPrjFileFactory.createMIPrjFile(true).getCoordSysList().iterator(); it.hasNext();)
    {
      CoordSys coordSys = (CoordSys) it.next();
      String name = coordSys.getSrsName();
      if (epsgOnly && EPSG.equalsIgnoreCase(coordSys.getCodeSpace()) && coordSys.getCode() != null)
      {
        name = EPSG + ":" + coordSys.getCode();
      }
      if (name != null && seen.add(name.toUpperCase()))
      {
        names.add(name);
      }
    }
    return names;
  }
}
