package com.taldevik.launcher.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.taldevik.launcher.R
import com.taldevik.launcher.store.UserAppsState

// Shows the current user-apps job with its progress, or the last error when idle.
@Composable private fun UserAppsProgressLine() {
    val cs = MaterialTheme.colorScheme
    // Read once so the null check and the text below use the same value.
    val working = UserAppsState.working
    Column(
        Modifier
            .fillMaxWidth()
            .padding(bottom = 8.dp),
        verticalArrangement = Arrangement.spacedBy(6.dp),
        horizontalAlignment = Alignment.Start,
    ) {
        if (working != null) {
            // A missing stage falls back to the starting label, so the line always names a stage.
            val stage = UserAppsState.stage ?: stringResource(R.string.user_apps_starting)
            val pct = UserAppsState.percent
            // The percent string is used only for a known percent; otherwise the line shows just
            // the job and stage.
            val line = if (pct >= 0) stringResource(R.string.user_apps_progress_percent, working, stage, pct)
            else stringResource(R.string.user_apps_progress, working, stage)
            Text(
                line, color = cs.onSurfaceVariant, fontSize = 12.sp,
                maxLines = 1, overflow = TextOverflow.Ellipsis,
            )
            // A negative percent means the progress is unknown, so the indicator is indeterminate.
            if (pct >= 0) {
                // Percent maps to the 0..1 fraction the indicator takes, so 40 becomes 0.4.
                LinearProgressIndicator(
                    progress = { pct / 100f },
                    modifier = Modifier
                        .fillMaxWidth()
                        .height(4.dp),
                )
            } else {
                LinearProgressIndicator(
                    modifier = Modifier
                        .fillMaxWidth()
                        .height(4.dp),
                )
            }
        } else {
            // When idle with no recorded error, this column shows nothing.
            UserAppsState.lastError?.let { Note(it) }
        }
    }
}
