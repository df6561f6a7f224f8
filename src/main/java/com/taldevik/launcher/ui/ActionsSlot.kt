package com.taldevik.launcher.ui

import androidx.compose.runtime.Composable

/** Renders the actions for the row with key [k]. */
@Composable
private fun ActionsSlot(k: String, actions: @Composable (String) -> Unit) { actions(k) }
