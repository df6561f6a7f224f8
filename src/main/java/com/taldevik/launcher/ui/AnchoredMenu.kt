package com.taldevik.launcher.ui

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.platform.LocalInputModeManager
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.DpOffset
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/**
 * A menu anchored to the element it is placed beside (put both in one Box): an optional [title],
 * the entries drawn by [content] (which gets the requester of the first entry, focused on open in
 * keyboard mode when [focusOnOpen]) and an optional [note] under them. [alignEnd] shifts it
 * 8 dp towards the start.
 */
@Composable
fun AnchoredMenu(
    expanded: Boolean,
    onDismiss: () -> Unit,
    title: String? = null,
    modifier: Modifier = Modifier,
    alignEnd: Boolean = false,
    minWidth: Dp = 200.dp,
    note: String? = null,
    focusOnOpen: Boolean = true,
    content: @Composable ColumnScope.(FocusRequester) -> Unit,
) {
    val colors = MaterialTheme.colorScheme
    val first = remember { FocusRequester() }
    val outerInput = LocalInputModeManager.current
    DropdownMenu(
        expanded = expanded,
        onDismissRequest = onDismiss,
        offset = if (alignEnd) DpOffset((-8).dp, 4.dp) else DpOffset(0.dp, 4.dp),
        shape = RoundedCornerShape(14.dp),
        modifier = modifier.widthIn(min = minWidth).controllerBack(onDismiss),
    ) {
        val popupInput = LocalInputModeManager.current
        LaunchedEffect(expanded) {
            if (focusOnOpen) anchoredMenuFocus(expanded, outerInput.inputMode, popupInput, first)
        }
        if (!title.isNullOrEmpty()) {
            Text(
                title,
                color = colors.onSurfaceVariant,
                fontSize = 12.sp,
                fontWeight = FontWeight.SemiBold,
                modifier = Modifier.padding(horizontal = 16.dp, vertical = 6.dp),
            )
        }
        content(first)
        if (!note.isNullOrEmpty()) {
            Text(
                note,
                color = colors.onSurfaceVariant,
                fontSize = 12.sp,
                modifier = Modifier.padding(horizontal = 16.dp, vertical = 6.dp),
            )
        }
    }
}
