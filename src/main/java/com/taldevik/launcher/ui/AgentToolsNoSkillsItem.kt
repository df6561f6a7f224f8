/*
 * Shows one muted line of text, from a string resource, as a lazy-list item. It keeps no state of
 * its own and only takes the palette.
 */
package com.taldevik.launcher.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.sp
import com.taldevik.launcher.R

// Placeholder item shown when no skills are installed.
internal class AgentToolsNoSkillsItem(private val pal: Palette) {
    @Composable
    fun LazyItemScope.Content() {
            // The colour comes from the Palette the caller passes.
            Text(
                stringResource(R.string.agent_tools_no_skills),
                color = pal.onSurfaceVariant, fontSize = 13.sp,
            )
    }
}
