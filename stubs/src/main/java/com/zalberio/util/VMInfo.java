// Stand-in for the mapping engine's VMInfo: nothing here runs inside an applet.
package com.zalberio.util;

public class VMInfo
{
    public static boolean isInsideApplet()
    {
        return false;
    }
}
