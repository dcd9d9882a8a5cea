// Stand-in for the mapping engine's MXJLog: named loggers, handed on to commons-logging.
package com.zalberio.mapj;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class MXJLog
{
    public static Log getLog(String name)
    {
        return LogFactory.getLog(name);
    }
}
