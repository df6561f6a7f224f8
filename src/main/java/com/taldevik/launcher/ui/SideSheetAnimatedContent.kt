/*
 * Draws the sheet as a fixed-width, full-height column and, in keyboard input mode, pulls D-pad
 * focus into it. The launched effect retries the focus request once per frame, for at most 60
 * frames. It stops early once `hasFocus` turns true, the sheet is closed or `Steps.open` is set.
 * The focus-exit rule reads the same `open` and `Steps.open` flags, so focus stays inside only
 * while the sheet is the active layer.
 */
package com.taldevik.launcher.ui

import androidx.compose.ui.ExperimentalComposeUiApi
import androidx.compose.animation.AnimatedVisibilityScope
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.focusGroup
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.withFrameNanos
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusProperties
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.focus.onFocusChanged
import androidx.compose.ui.input.InputMode
import androidx.compose.ui.platform.LocalInputModeManager
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.unit.dp

internal class SideSheetAnimatedContent(
    private val open: Boolean, private val width: Float, private val pal: Palette,
    private val tag: String, private val content: @Composable ColumnScope.() -> Unit,
) {
    @OptIn(ExperimentalComposeUiApi::class)
    @Composable
    operator fun invoke(scope: AnimatedVisibilityScope) {
        val f = remember { FocusRequester() }
        val hasFocus = remember { mutableStateOf(false) }
        // Pull focus in for D-pad nav (detached sheets hold none on their own).
        // Only in keyboard input mode; for up to 60 frames, until the sheet holds focus.
        val keyboard = LocalInputModeManager.current.inputMode == InputMode.Keyboard
        // Keyed on `keyboard`, so switching input mode restarts the effect; in touch mode it
        // returns at once.
        LaunchedEffect(keyboard) {
            if (!keyboard) return@LaunchedEffect
            repeat(60) {
                // Each attempt waits for a new frame. A request that throws, for example before
                // the requester is attached, is swallowed and retried on the next frame.
                withFrameNanos {}
                if (hasFocus.value || !open || Steps.open) return@LaunchedEffect
                runCatching { f.requestFocus() }
            }
        }
        // `onFocusChanged` sits above `focusGroup`, so `hasFocus` turns true when any child inside
        // the sheet takes focus.
        var sheet = Modifier.width(width.dp).fillMaxHeight()
            .onFocusChanged { hasFocus.value = it.hasFocus }
            .focusRequester(f)
            // While open and the Steps overlay is closed, focus can't leave the sheet.
            .focusProperties {
                // `Cancel` blocks focus from moving out of the group. `Default` lets normal focus
                // search leave, for example when the Steps overlay opens.
                exit = { if (open && !Steps.open) FocusRequester.Cancel else FocusRequester.Default }
            }
            .focusGroup().background(MaterialTheme.colorScheme.background)
            .border(1.dp, pal.line)
            .padding(horizontal = 18.dp, vertical = 16.dp).testTag(tag)
        Column(sheet, content = content)
    }
}
