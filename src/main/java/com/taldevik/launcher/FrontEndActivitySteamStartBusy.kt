/*
 * Function object returning the activity's steamStartBusy result on each call.
 */
package com.taldevik.launcher

internal class FrontEndActivitySteamStartBusy(private val that: FrontEndActivity) : () -> Boolean {
    override fun invoke(): Boolean = that.steamStartBusy()
}
