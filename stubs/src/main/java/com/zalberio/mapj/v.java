// Stand-in for the mapping engine's class v: the engine's own logger, handed on to
// commons-logging.
package com.zalberio.mapj;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class v
{
    public static Log getLog()
    {
        return LogFactory.getLog("com.zalberio.mapj");
    }
}
