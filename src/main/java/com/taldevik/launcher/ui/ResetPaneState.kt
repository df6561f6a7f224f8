package com.taldevik.launcher.ui

/** Clears the hop-linking flag and the page swipe direction. */
private fun resetPaneState() {
    // Both are shared objects, so any code reading Hops or PageSwipe afterwards sees false and 0.
    Hops.linking = false
    PageSwipe.direction = 0
}
