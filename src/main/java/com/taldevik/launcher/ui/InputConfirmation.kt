/*
 * Pairs a confirmation prompt's title and detail text with the action to run once it is confirmed.
 */
package com.taldevik.launcher.ui

internal data class InputConfirmation(
    val title: String,
    val detail: String,
    val action: () -> Unit,
)
