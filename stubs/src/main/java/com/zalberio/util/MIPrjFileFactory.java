// Stand-in for the mapping engine's MIPrjFileFactory: hands out the coordinate system catalogue.
package com.zalberio.util;

public class MIPrjFileFactory
{
    private static final MIPrjFile SHARED = new MIPrjFile();

    /**
     * @param shared true for the one catalogue shared by all callers, false for a new one
     */
    public static MIPrjFile createMIPrjFile(boolean shared)
    {
        return shared ? SHARED : new MIPrjFile();
    }
}
