package com.taldevik.launcher.ui

import androidx.compose.runtime.Composable
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties

/** A dialog window whose content gets the launcher's focus glide ([FocusGlideHost]). */
@Composable
internal fun GlideDialog(
    onDismiss: () -> Unit,
    properties: DialogProperties = DialogProperties(),
    content: @Composable () -> Unit,
) {
    Dialog(onDismissRequest = onDismiss, properties = properties) {
        FocusGlideHost { content() }
    }
}
