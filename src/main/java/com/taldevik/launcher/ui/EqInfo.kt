/*
 * Private immutable holder for band count, level range, frequencies, named presets and bass
 * support.
 */
package com.taldevik.launcher.ui

private class EqInfo(
    val bands: Int,
    val min: Int,
    val max: Int,
    val freqs: List<Int>,
    val presets: List<Pair<String, List<Int>>>,
    val bassSupported: Boolean,
)
