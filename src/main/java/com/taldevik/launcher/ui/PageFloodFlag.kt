/*
 * Returns the flag as given, serving as the snapshotFlow predicate for first.
 */
package com.taldevik.launcher.ui

internal suspend fun pageFloodFlag(flag: Boolean) = flag
