// Stand-in for the mapping engine's CoordSysXMLCreator: writes a coordinate system as its SRS
// name and reads it back.
package com.zalberio.xmlprot.csys;

import com.zalberio.coordsys.CoordSys;
import com.zalberio.coordsys.CoordSysFactory;

public class CoordSysXMLCreator
{
    /**
     * The project's system for an SRS name the engine does not know. The stand-in does not depend
     * on the project, so it reaches the class by name.
     */
    private static final String UNKNOWN_COORDSYS = "com.zalberio.dp.wms.UnknownCoordSys";

    /**
     * Returns the SRS name of coordSys; for an unknown system, the name it was made for.
     */
    public static String getSrsName(CoordSys coordSys)
    {
        if (coordSys.getClass().getName().equals(UNKNOWN_COORDSYS))
        {
            try
            {
                return (String) coordSys.getClass().getMethod("getActualSrsName").invoke(coordSys);
            }
            catch (Exception e)
            {
                throw new IllegalStateException(e.toString());
            }
        }
        return coordSys.getSrsName();
    }

    /**
     * Returns the system named srsName, or an unknown system that keeps the name.
     */
    public static CoordSys createCoordSys(String srsName) throws Exception
    {
        CoordSys coordSys = CoordSysFactory.createCoordSys(srsName);
        if (coordSys == null)
        {
            coordSys = (CoordSys) Class.forName(UNKNOWN_COORDSYS).getMethod("getInstance", String.class)
                    .invoke(null, srsName);
        }
        return coordSys;
    }
}
