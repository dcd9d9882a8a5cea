// Stand-in for the mapping engine's DataProviderHelper: a marker for what a data provider needs
// to connect; each provider's helper adds its own members.
package com.zalberio.dp;

public interface DataProviderHelper
{
}
