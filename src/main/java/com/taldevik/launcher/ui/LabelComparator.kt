/*
 * Orders apps by label alone using the given string comparator, so apps with equal labels compare
 * as zero.
 */
package com.taldevik.launcher.ui

import com.taldevik.launcher.HomeApp
import java.util.Comparator

class LabelComparator(
    val comparator: Comparator<String>,
) : Comparator<HomeApp.LaunchableApp> {
    override fun compare(o1: HomeApp.LaunchableApp, o2: HomeApp.LaunchableApp): Int = comparator.compare(o1.label, o2.label)
}
