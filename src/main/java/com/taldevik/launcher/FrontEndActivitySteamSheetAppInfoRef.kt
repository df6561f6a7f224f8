/*
 * Invoking this object opens the app info screen through the activity.
 */
package com.taldevik.launcher

internal class FrontEndActivitySteamSheetAppInfoRef(private val that: FrontEndActivity) : () -> Unit {
    override fun invoke() = that.openAppInfo()
}
