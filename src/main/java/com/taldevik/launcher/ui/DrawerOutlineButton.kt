package com.taldevik.launcher.ui

import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.TextUnit
import androidx.compose.ui.unit.dp
import kotlin.math.roundToInt

/**
 * The drawer's small outlined button. While [progress] (0..1) is set, the label is followed by
 * the percentage done.
 */
@Composable
internal fun DrawerOutlineButton(
    text: String,
    modifier: Modifier = Modifier,
    progress: Float? = null,
    onClick: () -> Unit,
) {
    OutlinedButton(
        onClick = onClick,
        modifier = modifier.heightIn(min = 36.dp),
        shape = RoundedCornerShape(10.dp),
        contentPadding = PaddingValues(horizontal = 12.dp, vertical = 4.dp),
    ) {
        DrawerOutlineButtonRowContent(text, progress)
    }
}

/** A button label built by [label], followed by the percentage of [progress] when it is set. */
@Composable
internal fun RowScope.ProgressLabel(
    label: @Composable (Modifier) -> Unit,
    progress: Float?,
    fontSize: TextUnit,
) {
    label(Modifier.weight(1f, fill = false))
    if (progress != null) {
        Text(
            " ${(progress.coerceIn(0f, 1f) * 100).roundToInt()}%",
            fontSize = fontSize,
            color = MaterialTheme.colorScheme.onSurfaceVariant,
            maxLines = 1,
        )
    }
}
