package com.taldevik.launcher.input

import androidx.annotation.StringRes
import com.taldevik.launcher.R

/**
 * The panels of the Deck controls on the second screen. Each has its stock surface [layout] and
 * the id of its stock [bindings]; BUTTONS is the grips and both trackpads together.
 */
enum class DeckPanel(val id: String, @StringRes val label: Int, val layout: String, val bindings: String) {
    GAMEPAD("gamepad", R.string.deck_tab_gamepad, "builtin.deck.gamepad", "preset.deck.gamepad"),
    BUTTONS("buttons", R.string.deck_tab_both, "builtin.deck", "preset.deck"),
    GRIPS("grips", R.string.deck_tab_grips, "builtin.deck.grips", "preset.deck.grips"),
    LEFT("left", R.string.deck_tab_left, "builtin.deck.left", "preset.deck.left"),
    RIGHT("right", R.string.deck_tab_right, "builtin.deck.right", "preset.deck.right");

    companion object {
        /** The panel with [id]; BUTTONS for none or an unknown id. */
        fun from(id: String?): DeckPanel = entries.firstOrNull { it.id == id } ?: BUTTONS
    }
}
