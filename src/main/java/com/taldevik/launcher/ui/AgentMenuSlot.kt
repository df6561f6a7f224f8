package com.taldevik.launcher.ui

import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue

/** A composable content slot for the agent menu; null (the default) when empty. */
class AgentMenuSlot { var content: (@Composable () -> Unit)? by mutableStateOf(null) }
