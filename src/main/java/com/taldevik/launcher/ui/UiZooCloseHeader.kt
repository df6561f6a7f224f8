/*
 * Builds the trailing close control for a UI zoo header row, as a RowScope composable that places
 * a small close button at the row's end and calls the given callback when it is tapped.
 */
package com.taldevik.launcher.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Close
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import com.taldevik.launcher.R

internal fun interface UiZooCloseHeader {
    @Composable
    fun RowScope.invoke()
}

internal fun UiZooCloseHeader(onClose: () -> Unit): UiZooCloseHeader = object : UiZooCloseHeader {
  @Composable
  override fun RowScope.invoke() {
    // Weight 1 takes all the width left over in the row, which pushes the button to its far end.
    Spacer(Modifier.weight(1f))
    // The click lambda is remembered with no keys, so the same instance is kept across
    // recompositions.
    SmallIconButton(
        icon = Icons.Filled.Close,
        contentDescription = stringResource(R.string.common_close),
        tint = MaterialTheme.colorScheme.onSurfaceVariant,
        onClick = remember { { onClose() } },
    )
}
}
