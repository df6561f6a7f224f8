package com.taldevik.launcher.agent

import android.app.Activity
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import com.taldevik.launcher.ui.AgentPage

/** The agent's conversation as a screen of its own; back closes the window. */
@Composable
fun AgentChatScreen() {
    val activity = LocalContext.current as? Activity
    AgentPage(
        modifier = Modifier.fillMaxSize(),
        onBack = { activity?.finish() },
        visible = true,
        empty = AgentHost.entries.isEmpty(),
    )
}
