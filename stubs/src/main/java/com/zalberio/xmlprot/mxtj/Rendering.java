// Stand-in for the mapping engine's Rendering: the rendering quality of a map image.
package com.zalberio.xmlprot.mxtj;

public class Rendering
{
    public static final Rendering DEFAULT = new Rendering("DEFAULT");
    public static final Rendering QUALITY = new Rendering("QUALITY");
    public static final Rendering SPEED = new Rendering("SPEED");

    private String m_name;

    private Rendering(String name)
    {
        m_name = name;
    }

    public String toString()
    {
        return m_name;
    }
}
