/*
 * Asks the user to confirm pinning a shortcut or widget in an animated dialog, and reports the
 * answer only after the exit animation ends. Every way out calls `close`, which only sets the
 * transition target to false. When `rememberShown` sees the exit finish, it runs `onConfirm` if
 * Add set `confirmed`, and otherwise `onDismiss`. Either callback therefore runs once, after the
 * dialog is gone.
 */
package com.taldevik.launcher.ui

import android.graphics.Bitmap
import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.widthIn
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.taldevik.launcher.R

/**
 * Asks whether to add a pinned shortcut or ([widget]) widget [name] of [appName] to the home
 * screen, with its [icon] or preview. Add runs [onConfirm]; closing runs [onDismiss].
 */
@Composable
fun PinRequestPrompt(
    name: String,
    appName: String?,
    icon: Bitmap?,
    widget: Boolean,
    onConfirm: () -> Unit,
    onDismiss: () -> Unit,
) {
    // Set by Add, so the end of the close animation confirms instead of dismissing.
    var confirmed by remember { mutableStateOf(false) }
    // The end callback reads `confirmed` when the exit finishes, not when the dialog opens, so a
    // flag set by Add is seen.
    val s = rememberShown { if (confirmed) onConfirm() else onDismiss() }
    // Cancel, the title's close button and the dialog's own dismiss all share this, so none of
    // them calls a callback directly.
    val close = { s.targetState = false }
    AppDialog(s, close, "pinRequest", width = 420.dp) {
        // The title string follows `widget`; the body is the same for both kinds.
        DialogTitleRow(stringResource(if (widget) R.string.pin_add_widget else R.string.pin_add_shortcut), close)
        // With no bitmap the prompt shows text only. The preview is bounded to 320dp by 160dp.
        if (icon != null) {
            Image(
                icon.asImageBitmap(),
                contentDescription = null,
                modifier = Modifier.align(Alignment.CenterHorizontally).heightIn(max = 160.dp).widthIn(max = 320.dp),
            )
        }
        Text(name, color = MaterialTheme.colorScheme.onBackground, fontSize = 16.sp, modifier = Modifier.align(Alignment.CenterHorizontally))
        // The app name shows only when it is non-empty and differs from `name`, so a shortcut
        // named after its app shows the name once.
        if (!appName.isNullOrEmpty() && appName != name) {
            Note(appName, Modifier.align(Alignment.CenterHorizontally))
        }
        Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(10.dp, Alignment.End)) {
            SecondaryButton(stringResource(android.R.string.cancel), onClick = close)
            // `confirmed` is set before `close`, so the end callback, which runs after the exit
            // animation, picks `onConfirm`.
            PrimaryButton(stringResource(R.string.pin_add), modifier = Modifier.testTag("pin-add")) {
                confirmed = true
                close()
            }
        }
    }
}
