/*
 * Wraps a SessionActivity as a function that hands each DeckPanel to selectDeckPanel, with no
 * filtering.
 */
package com.taldevik.launcher

import com.taldevik.launcher.input.DeckPanel

import kotlin.Unit

internal class SessionActivitySelectDeckPanelRef(@JvmField val activity: SessionActivity) :
    Function1<DeckPanel, Unit> {
    override fun invoke(panel: DeckPanel) {
        activity.selectDeckPanel(panel)
    }
}
