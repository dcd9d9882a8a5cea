// Stand-in for the mapping engine's ParamListFactory: the parameters that define a coordinate
// system, as a list. Equal systems give equal lists.
package com.zalberio.util;

import com.zalberio.coordsys.CoordSys;

import java.util.Arrays;
import java.util.List;

public class ParamListFactory
{
    /**
     * Returns the SRS name and the MapBasic clause of coordSys.
     */
    public static List createParamList(CoordSys coordSys)
    {
        return Arrays.asList(new Object[] {coordSys.getSrsName(), coordSys.toMapBasicString()});
    }
}
