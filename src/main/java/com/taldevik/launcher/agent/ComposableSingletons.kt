/*
 * Holds one composable that fills the screen with AgentPage on the theme background, always
 * passing visible as true.
 */
package com.taldevik.launcher.agent

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.taldevik.launcher.ui.AgentPage

/**
 * Full-screen agent page content for the chat activity.
 */
object ComposableSingletons {
    /**
     * The empty flag reads AgentHost.entries each time the lambda runs.
     */
    internal val lambda1: @Composable () -> Unit = {
        AgentPage(
            modifier = Modifier.fillMaxSize()
                .background(MaterialTheme.colorScheme.background)
                .padding(horizontal = 12.dp, vertical = 6.dp),
            visible = true,
            empty = AgentHost.entries.isEmpty(),
        )
    }
}
