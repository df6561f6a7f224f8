package com.taldevik.launcher.ui

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.ContentCopy
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.platform.LocalClipboardManager
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.taldevik.launcher.R
import com.taldevik.launcher.agent.AgentHost
import java.util.Locale

@Composable
private fun CopyButton(text: String, description: String) {
    val clipboard = LocalClipboardManager.current
    val p = LocalPalette.current
    // The clip comes before clickable so the ripple follows the shape. Padding comes after it, so
    // the whole 28dp stays tappable while the icon draws smaller.
    Icon(
        Icons.Outlined.ContentCopy,
        contentDescription = description,
        tint = p.onSurfaceVariant,
        modifier = Modifier
            .size(28.dp)
            .clip(Shape12)
            .clickable { clipboard.setText(AnnotatedString(text)) }
            .padding(6.dp)
            .testTag("agent-copy"),
    )
}

/** Inline marker for a turn that produced no assistant text. */
@Composable
private fun AgentNoReply() {
    val ctx = LocalContext.current
    Row(
        modifier = Modifier.padding(horizontal = 4.dp),
        horizontalArrangement = Arrangement.spacedBy(12.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Text(stringResource(R.string.agent_no_reply), color = attentionAmber, fontSize = 13.sp)
        SecondaryButton(stringResource(R.string.agent_retry), compact = true, onClick = { AgentHost.retry(ctx) })
    }
}

/** `136900` -> "136k", `1_200_000` -> "1.2M". */
fun tokens(n: Long): String = when {
    n >= 1_000_000 -> {
        // Exact millions print without a decimal, so 2_000_000 gives "2M" rather than "2.0M".
        // Locale.US keeps the separator a dot on every device locale.
        if (n % 1_000_000 == 0L) "${n / 1_000_000}M" else String.format(Locale.US, "%.1fM", n / 1_000_000.0)
    }
    // Integer division truncates rather than rounds: 1_999 gives "1k" and 999_999 gives "999k".
    // Negative values fall through to the plain number.
    n >= 1_000 -> "${n / 1_000}k"
    else -> n.toString()
}
