// Stand-in for the mapping engine's Base64: hands on to java.util.Base64.
package com.zalberio.util;

public class Base64
{
    public static String encode(byte[] data)
    {
        return java.util.Base64.getEncoder().encodeToString(data);
    }
}
