// Stand-in for the mapping engine's ITurnOffFloatingStandardParallel: a marker interface that a
// table description implements.
package com.zalberio.dp;

public interface ITurnOffFloatingStandardParallel
{
}
