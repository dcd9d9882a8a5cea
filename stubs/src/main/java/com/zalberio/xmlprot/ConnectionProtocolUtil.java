// Stand-in for the mapping engine's ConnectionProtocolUtil: records the connection protocols
// whose tables turn the floating standard parallel off.
package com.zalberio.xmlprot;

import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

public class ConnectionProtocolUtil
{
    private static final Set FLOATING_STANDARD_PARALLEL_OFF = Collections.synchronizedSet(new HashSet());

    public static void registerFloatingStandardParallelOff(String protocol)
    {
        FLOATING_STANDARD_PARALLEL_OFF.add(protocol);
    }
}
