/*
 * Hands each DeckPanel to selectDeckPanel, the same call SessionActivitySelectDeckPanelRef makes;
 * nothing here swaps panels.
 */
package com.taldevik.launcher

import com.taldevik.launcher.input.DeckPanel

import kotlin.Unit

internal class SessionActivitySwappedTopPanelRef(@JvmField val activity: SessionActivity) :
    Function1<DeckPanel, Unit> {
    override fun invoke(panel: DeckPanel) {
        activity.selectDeckPanel(panel)
    }
}
