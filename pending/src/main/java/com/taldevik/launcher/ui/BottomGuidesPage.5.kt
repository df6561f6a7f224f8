package com.taldevik.launcher.ui

import android.webkit.WebView
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.taldevik.launcher.R

/**
 * The guide reader docked as a panel: a top row with a back link ([onBack]), the current
 * note (or a pin hint) and pin / save buttons, above the [GuideReader] showing [url].
 * The save button is hidden for local `file:` pages.
 */
@Composable
private fun GuideReaderPanel(
    url: String,
    scroll: Float,
    note: String?,
    onBack: () -> Unit,
    onPlace: (String, Float) -> Unit,
    onSave: (WebView) -> Unit,
    onPin: (String) -> Unit,
    onStopped: () -> Unit,
) {
    val palette = LocalPalette.current
    // Stays null until the reader reports its WebView, so an early save tap does nothing.
    var webView by remember { mutableStateOf<WebView?>(null) }
    // Reset whenever a different page is opened.
    var readerPinnable by remember(url) { mutableStateOf<String?>(null) }
    // Only the "file:" prefix is checked; it decides whether the save button shows.
    val isFileUri = url.startsWith("file:")
    PanelColumn {
        Row(
            Modifier
                .fillMaxWidth()
                .padding(bottom = 4.dp),
            horizontalArrangement = Arrangement.spacedBy(8.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            BackLink(
                text = stringResource(R.string.mode_back),
                onClick = onBack,
                iconOnly = true,
            )
            // weight(1f) plus a single ellipsized line keeps long notes from pushing the buttons
            // off the row.
            Text(
                text = note ?: stringResource(R.string.bottom_guides_pin_hint),
                modifier = Modifier.weight(1f),
                fontSize = 11.sp,
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                maxLines = 1,
                overflow = TextOverflow.Ellipsis,
            )
            // Copying the state into a local lets it smart-cast to non-null, and the pin click
            // passes the value read at this composition.
            val pinnable = readerPinnable
            if (pinnable != null) {
                SecondaryButton(
                    text = stringResource(R.string.bottom_guides_pin),
                    onClick = {
                        onPin(pinnable)
                        readerPinnable = null
                    },
                    iconOnly = true,
                    modifier = Modifier.testTag("bottom-guides-pin"),
                )
            }
            if (!isFileUri) {
                SecondaryButton(
                    text = stringResource(R.string.game_env_save),
                    onClick = {
                        val live = webView
                        if (live != null) onSave(live)
                    },
                    iconOnly = true,
                    modifier = Modifier.testTag("bottom-guides-save"),
                )
            }
        }
        // weight(1f) gives the reader all height left under the top row; clip and border use the
        // same shape so their corners line up.
        Box(
            Modifier
                .weight(1f)
                .fillMaxWidth()
                .padding(bottom = 6.dp)
                .clip(RoundedCornerShape(14.dp))
                .border(1.dp, palette.line, RoundedCornerShape(14.dp)),
        ) {
            // Arguments are positional, so their order must match GuideReader's parameters; the
            // last two store the WebView and the pinnable value.
            GuideReader(
                url,
                scroll,
                onPlace,
                onStopped,
                { webView = it },
                { readerPinnable = it },
            )
        }
    }
}
