package com.taldevik.launcher

/**
 * Reports the activity's answer on whether an external mouse is attached.
 */
private class SessionActivityMouseBackInput(val activity: SessionActivity) : () -> Boolean {
    override fun invoke() = activity.externalMouseAttached()
}
