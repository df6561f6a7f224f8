/*
 * Supplies the current wall-clock time in epoch milliseconds on each call.
 */
package com.taldevik.launcher

internal object FrontEndActivityLaunchClock : () -> Long {
    override fun invoke(): Long = System.currentTimeMillis()
}
