/*
 * Function value that asks the activity to close its bottom panel.
 */
package com.taldevik.launcher

internal class SessionActivityCloseBottomPanelRef(
    private val activity: SessionActivity,
) : Function0<Unit> {
    override fun invoke() {
        activity.closeBottomPanel()
    }
}
