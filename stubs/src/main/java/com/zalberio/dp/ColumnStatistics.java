// Stand-in for the mapping engine's ColumnStatistics: only named in the signatures of the project's
// WMSRasterDataProvider, so it has no members.
package com.zalberio.dp;

public class ColumnStatistics
{
}
