// Stand-in for the mapping engine's SearchType: how a spatial query matches features; mbr matches
// by minimum bounding rectangle.
package com.zalberio.dp;

public final class SearchType
{
    public static final SearchType mbr = new SearchType();

    private SearchType()
    {
    }
}
