/*
 * Lays out the header's search field and, while searching, a close button within the parent's
 * width. The open fraction, from 0 to 1, sets both the field's width and its fade-in. The
 * caller-owned searching and focusOnOpen flags drive focus. One effect takes focus when
 * focusOnOpen turns true, and another clears it when searching ends or clearSearchFocus is set.
 * Losing focus with an empty query sets both flags back to false, which then fires the clearing
 * effect.
 */
package com.taldevik.launcher.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraintsScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Close
import androidx.compose.material3.ColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.lerp
import com.taldevik.launcher.R
import kotlin.ranges.coerceAtMost
import kotlin.ranges.coerceIn

@Composable
internal fun BoxWithConstraintsScope.ModeHeaderSearchFieldContent(
    open: State<Float>,
    query: String,
    placeholder: String,
    clearSearchFocus: Boolean,
    colors: ColorScheme,
    onQueryChange: (String) -> Unit,
    onClose: () -> Unit,
    searching: MutableState<Boolean>,
    focusOnOpen: MutableState<Boolean>,
) {
    val availableWidth = maxWidth
    // Room for the close button is only reserved when the header is wide enough to show it.
    val closeButtonWidth = if (availableWidth >= 80.dp) 36.dp else 0.dp
    val queryMinWidth = 44.dp
    // For example, a 300dp header reserves 36dp for the button and leaves a 264dp maximum, so at
    // open 0.5 the field is 154dp. A 30dp header is still raised to the 44dp minimum, and no
    // header goes past 520dp.
    val queryMaxWidth = (availableWidth - closeButtonWidth)
        .coerceIn(queryMinWidth, 520.dp)
    // The field grows from its collapsed width toward the available space as the header opens.
    val queryWidth = lerp(queryMinWidth, queryMaxWidth, open.value)
    // The field's focus: taken once when the search opens, dropped when it is asked to let go.
    val fieldFocus = androidx.compose.runtime.remember { androidx.compose.ui.focus.FocusRequester() }
    val focusManager = androidx.compose.ui.platform.LocalFocusManager.current
    val clearFocusRequest = clearSearchFocus || !searching.value
    androidx.compose.runtime.LaunchedEffect(focusOnOpen.value) {
        // The effect is keyed on the flag, so it runs again only when the flag changes. An
        // exception from requestFocus is swallowed and the field stays unfocused.
        if (focusOnOpen.value) runCatching { fieldFocus.requestFocus() }
    }
    androidx.compose.runtime.LaunchedEffect(clearFocusRequest) {
        // This also runs on first composition, so a header composed while not searching clears
        // focus right away.
        if (clearFocusRequest) focusManager.clearFocus()
    }
    Row(
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(4.dp),
    ) {
        // Alpha is open × 1.6 capped at 1, so the field is fully opaque from open 0.625 onward; at
        // 0.25 it is 0.4.
        Box(
            modifier = Modifier
                .width(queryWidth)
                .graphicsLayer { alpha = (open.value * 1.6f).coerceAtMost(1f) },
        ) {
            AdbTextField(
                value = query,
                onValueChange = onQueryChange,
                label = "",
                keyboardType = KeyboardType.Text,
                imeAction = ImeAction.Search,
                placeholder = placeholder,
                modifier = Modifier.focusRequester(fieldFocus),
                showLabel = false,
                onFocusChanged = { focused ->
                    if (!focused && query.isEmpty()) {
                        // A typed query keeps search open when focus leaves. Only an empty query
                        // ends it, which also makes clearFocusRequest true.
                        searching.value = false
                        focusOnOpen.value = false
                    }
                },
            )
        }
        // This uses the same 80dp threshold as the reserved width, so the button shows only when
        // room was set aside for it.
        if (searching.value && closeButtonWidth > 0.dp) {
            SmallIconButton(Icons.Filled.Close, stringResource(R.string.common_close), colors.onSurfaceVariant, onClose)
        }
    }
}
