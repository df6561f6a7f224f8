/*
 * Holds the chosen input profile name, a string per role and a selected flag.
 */
package com.taldevik.launcher.input

data class InputSelection(
    val profile: String = "auto",
    val parts: Map<InputRole, String> = emptyMap(),
    val profileSelected: Boolean = false,
)
