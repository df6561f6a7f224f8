/*
 * Builds the session HUD's bottom pages and the pill button they share. The page bodies are
 * lambdas that keep a reference to the passed BottomPageActions, so live values such as fps and
 * the running game are read through its functions when a page calls them, not captured when the
 * list is built.
 */
package com.taldevik.launcher.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Download
import androidx.compose.material.icons.filled.Image
import androidx.compose.material.icons.filled.People
import androidx.compose.material.icons.filled.Speed
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.taldevik.launcher.R

// ===== Session HUD — bottom pages =====

/** The id of the telemetry page. */
const val BOTTOM_PAGE_TELEMETRY = "telemetry"

/**
 * Builds the fixed list of session-HUD pages from the data the session
 * provides. This is the single place to add/remove/reorder pages.
 */
fun sessionBottomPages(actions: BottomPageActions): List<BottomPage> = listOf(
    BottomPage(BOTTOM_PAGE_TELEMETRY, R.string.bottom_page_telemetry, Icons.Filled.Speed) {
        // A null fps, such as when there is no video, becomes 0f, so the telemetry page gets a
        // plain Float instead of a nullable one.
        BottomTelemetryPage({ actions.fps() ?: 0f }, actions.runningGame)
    },
    BottomPage("downloads", R.string.bottom_page_downloads, Icons.Filled.Download) {
        BottomDownloadsPage()
    },
    BottomPage("screenshots", R.string.bottom_page_screenshots, Icons.Filled.Image) {
        // The nullable capture callback is passed through unchanged, so the page receives null
        // when the session offers no screenshots.
        BottomScreenshotsPage(actions.takeScreenshot)
    },
    BottomPage("chat", R.string.bottom_page_chat, Icons.Filled.People) {
        BottomChatPage()
    },
)

// ===== Shared pill shell =====

/** Pill-shaped action button. [tag] is a test tag. */
@Composable
fun BottomPillButton(label: String, tag: String, onClick: () -> Unit) {
    val pal = LocalPalette.current
    // Clipping comes before background and clickable, so the tint and the click area follow the
    // 20dp rounded pill. Padding comes last, so the horizontal inset is still part of the
    // clickable area.
    Box(
        modifier = Modifier
            .height(40.dp)
            .clip(RoundedCornerShape(20.dp))
            .background(pal.signal.copy(alpha = 0.16f))
            .clickable(role = Role.Button, onClick = onClick)
            .testTag(tag)
            .padding(horizontal = 16.dp),
        contentAlignment = Alignment.Center,
    ) {
        // maxLines = 1 keeps long localized labels from wrapping inside the fixed 40dp height.
        Text(label, color = pal.signal, fontSize = 14.sp, fontWeight = FontWeight.SemiBold, maxLines = 1)
    }
}
