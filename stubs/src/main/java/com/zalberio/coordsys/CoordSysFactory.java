// Stand-in for the mapping engine's CoordSysFactory: finds a coordinate system by SRS name in the
// engine's catalogue (MIPrjFile).
package com.zalberio.coordsys;

import com.zalberio.util.MIPrjFileFactory;

import java.util.Iterator;

public class CoordSysFactory
{
    /**
     * Returns the catalogue's system named srsName in any case, e.g. "epsg:4326", or null for a
     * name it does not know and for null.
     */
    public static CoordSys createCoordSys(String srsName)
    {
        for (Iterator it = MIPrjFileFactory.createMIPrjFile(true).getCoordSysList().iterator(); srsName != null && it.hasNext();)
        {
            CoordSys coordSys = (CoordSys) it.next();
            if (coordSys.getSrsName().equalsIgnoreCase(srsName))
            {
                return coordSys;
            }
        }
        return null;
    }
}
