// Stand-in for the mapping engine's OverrideTheme: draws all features of a layer with the colours
// of a named style.
package com.zalberio.theme;

import com.zalberio.graphics.NamedRendition;

public class OverrideTheme
{
    private NamedRendition m_rendition;

    /**
     * The style name is the one the rendition reads.
     */
    public OverrideTheme(NamedRendition rendition, String styleName)
    {
        m_rendition = rendition;
    }

    public NamedRendition getRendition()
    {
        return m_rendition;
    }
}
