/*
 * Returns whether the activity reports an external mouse as attached.
 */
package com.taldevik.launcher

internal class SessionActivityMouseBackInput(val activity: SessionActivity) : () -> Boolean {
    override fun invoke() = activity.externalMouseAttached()
}
