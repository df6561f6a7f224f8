/*
 * Forwards the frost visibility flag directly to the activity's frost.
 */
package com.taldevik.launcher

internal fun FrontEndActivity.showFrost(frostShown: Boolean) {
    frost.show(frostShown)
}
