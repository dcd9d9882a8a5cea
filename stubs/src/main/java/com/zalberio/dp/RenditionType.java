// Stand-in for the mapping engine's RenditionType: the kind of a table's rendition column; none
// means the table has none.
package com.zalberio.dp;

public final class RenditionType
{
    public static final RenditionType none = new RenditionType();

    private RenditionType()
    {
    }
}
