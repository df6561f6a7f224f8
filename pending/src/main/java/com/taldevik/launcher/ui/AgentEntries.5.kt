package com.taldevik.launcher.ui

import androidx.compose.animation.animateContentSize
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.widthIn
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.ExpandLess
import androidx.compose.material.icons.outlined.ExpandMore
import androidx.compose.material.icons.outlined.Psychology
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontStyle
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.taldevik.launcher.R
import kotlin.text.take
import kotlin.text.takeLast

/** A collapsible thought block. Tapping the header toggles it open;
 *  the open state is saved per thought, keyed by its first 40 characters.
 *  While the model is still thinking and the block is closed, only the
 *  last 240 characters show, in up to three lines. Opening it reveals
 *  the whole thought. The chevron flips and the box animates its size. */
@Composable
fun AgentThought(text: String, thinking: Boolean) {
    val palette = LocalPalette.current
    // The key is the first 40 characters, so it stays the same once the text is that long, and the
    // open state survives streaming growth. Below 40 characters, each appended chunk changes the
    // key and resets the block to closed.
    var opened by rememberSaveable(text.take(40)) { mutableStateOf(false) }
    Column(Modifier.padding(horizontal = 4.dp).animateContentSize()) {
        // Clipping comes before clickable so the ripple is bounded by Shape12.
        Row(
            Modifier
                .clip(Shape12)
                .clickable { opened = !opened }
                .padding(vertical = 4.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // The icons have no content description because the label text beside them carries the
            // meaning.
            Icon(
                Icons.Outlined.Psychology, null, Modifier.size(16.dp), palette.onSurfaceVariant,
            )
            Text(
                text = stringResource(
                    if (thinking) R.string.agent_thinking else R.string.agent_thought,
                ),
                fontSize = 13.sp,
                color = palette.onSurfaceVariant,
                modifier = Modifier.padding(start = 6.dp),
            )
            Icon(
                if (opened) Icons.Outlined.ExpandLess else Icons.Outlined.ExpandMore,
                null, Modifier.size(16.dp), palette.onSurfaceVariant,
            )
        }
        // The body stays hidden only when the block is closed and thinking has finished. While
        // streaming, the collapsed view still shows a live preview.
        if (opened || thinking) {
            // When closed, only the last 240 characters are kept, so the preview follows the
            // newest text. When open, Int.MAX_VALUE lifts the line cap.
            Text(
                text = if (opened) text else text.takeLast(240),
                fontSize = 13.sp,
                lineHeight = 19.sp,
                fontStyle = FontStyle.Italic,
                color = palette.onSurfaceVariant,
                maxLines = if (opened) Int.MAX_VALUE else 3,
                overflow = TextOverflow.Ellipsis,
                modifier = Modifier
                    .widthIn(max = 760.dp)
                    .padding(start = 22.dp),
            )
        }
    }
}
