/*
 * Function value that forwards a chosen DeckPanel to the activity's selectDeckPanel and returns
 * nothing.
 */
package com.taldevik.launcher

import com.taldevik.launcher.input.DeckPanel

internal class SessionActivitySecondScreenDeckPanelRef(
    private val activity: SessionActivity,
) : Function1<DeckPanel, Unit> {
    override fun invoke(panel: DeckPanel) {
        activity.selectDeckPanel(panel)
    }
}
