package com.taldevik.launcher.input

/** A display that can take a second screen, with its name for the menu. */
data class SecondScreenDisplay(val id: Int, val label: String)
