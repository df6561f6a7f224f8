package com.taldevik.launcher.ui

/** Frost settings: transparency, whether cards are frosted, and card transparency. */
class FrostChoice(val transparency: Int = 80, val cards: Boolean = false, val cardTransparency: Int = 50)
