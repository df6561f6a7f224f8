package com.taldevik.launcher.ui

import androidx.compose.animation.core.MutableTransitionState
import androidx.compose.foundation.ScrollState
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.rememberScrollState
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties

/**
 * The launcher's dialog: a window over everything, with a backdrop that closes it on a tap and a
 * surface that animates in and out with [shown]. Closing sets `shown.targetState = false`
 * ([onDismiss]); [back] handles Back instead of [onDismiss] when given.
 */
@Composable
fun AppDialog(
    shown: MutableTransitionState<Boolean>,
    onDismiss: () -> Unit,
    label: String = "dialog",
    wide: Boolean = false,
    maxWidth: Dp? = null,
    width: Dp? = null,
    fitContent: Boolean = false,
    back: (() -> Unit)? = null,
    modifier: Modifier = Modifier,
    scrollable: Boolean = true,
    scrollState: ScrollState = rememberScrollState(),
    content: @Composable ColumnScope.() -> Unit,
) {
    val pal = LocalPalette.current
    Dialog(
        onDismissRequest = back ?: onDismiss,
        properties = DialogProperties(usePlatformDefaultWidth = false, decorFitsSystemWindows = false),
    ) {
        FocusGlideHost(Modifier.testTag(label)) {
            AppDialogOverlay(
                onDismiss, shown, label, maxWidth, wide, width, fitContent, pal, back, modifier,
                scrollable, scrollState, content,
            ).Render()
        }
    }
}
