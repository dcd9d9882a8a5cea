// Stand-in for the mapping engine's ColumnStatistics: only named in DataProvider signatures, so it has no
// members.
package com.zalberio.dp;

public class ColumnStatistics
{
}
