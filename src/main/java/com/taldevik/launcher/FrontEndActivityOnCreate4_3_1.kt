package com.taldevik.launcher

/**
 * Passes the flag straight through, so false hides frost as true shows it.
 */
internal fun FrontEndActivity.invoke4_3_1(frostShown: Boolean) {
    frost.show(frostShown)
}
