package com.taldevik.launcher.ui

import androidx.compose.runtime.MutableState
import kotlin.ranges.coerceAtLeast

/** When the pending [Hops.restore] targets this sheet ([key]), clears it, selects the remembered tab (the first one if unknown), sets the control to focus and opens the sheet. */
internal fun liftHeroRestoreEffect(
    key: String,
    tabs: List<Pair<String, String>>,
    tab: MutableState<Int>,
    focusOnLift: MutableState<String>,
    open: MutableState<Boolean>,
) {
    val e = Hops.restore ?: return
    // A restore aimed at another surface or key is left pending.
    if (e.surface != "sheet" || e.rail != key) return
    Hops.restore = null
    // When no tab matches, indexOfFirst returns -1, which becomes 0. An empty list also gives 0.
    tab.value = tabs.indexOfFirst { it.first == e.tab }.coerceAtLeast(0)
    focusOnLift.value = e.control
    open.value = true
}
