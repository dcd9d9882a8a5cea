// Stand-in for the mapping engine's Verify: argument checks, with only the member the WMS code
// uses.
package com.zalberio.util;

public class Verify
{
    /**
     * Throws IllegalArgumentException naming the argument when value is null.
     */
    public static void notNull(Object value, String name)
    {
        if (value == null)
            throw new IllegalArgumentException(name + " must not be null");
    }
}
