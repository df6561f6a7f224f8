/*
 * Shows one line of text in a lazy list item, in the palette's onSurfaceVariant color at 13 sp.
 */
package com.taldevik.launcher.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.sp
import com.taldevik.launcher.R

// Empty-state text for the server list.
internal class AgentToolsNoServersItem(private val pal: Palette) {
    /**
     * Because it is a LazyItemScope extension, it can only be called inside an item block of a
     * lazy list.
     */
    @Composable
    fun LazyItemScope.Content() {
        Text(stringResource(R.string.agent_tools_no_servers), color = pal.onSurfaceVariant, fontSize = 13.sp)
    }
}
