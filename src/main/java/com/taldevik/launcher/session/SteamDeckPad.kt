package com.taldevik.launcher.session

/** The on-screen Steam Deck pad: shown while the pad type is the Deck's own (type 0). */
object SteamDeckPad {
    fun showPad(padType: Int) {
        SessionState.deckPad = padType == 0
    }
}
