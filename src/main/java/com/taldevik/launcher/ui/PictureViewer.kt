/*
 * Shows an image file in a full-screen dialog with a dark backdrop, a title row with a close
 * button, and the picture filling the rest. The dialog drops the platform width limit so its
 * column can span the screen. Three paths lead to `onDismiss`: the dialog's own dismiss request, a
 * tap on the backdrop column, and the close button.
 */
package com.taldevik.launcher.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Close
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties
import coil.compose.AsyncImage
import java.io.File

/** A picture shown whole over a dark screen, titled [title]; a tap outside it or the close button dismisses it. */
@Composable
fun PictureViewer(file: File, title: String, onDismiss: () -> Unit) {
    // With `usePlatformDefaultWidth = false`, `fillMaxSize` reaches the full screen width rather
    // than the platform's dialog width.
    Dialog(onDismissRequest = onDismiss, properties = DialogProperties(usePlatformDefaultWidth = false)) {
        Column(
            Modifier
                .fillMaxSize()
                .background(Color(0xF0000000))
                .clickable(remember { MutableInteractionSource() }, indication = null, onClick = onDismiss)
                .testTag("picture-viewer"),
        ) {
            Row(Modifier.fillMaxWidth().padding(start = 16.dp, end = 4.dp), verticalAlignment = Alignment.CenterVertically) {
                // The weighted title keeps the close button at the end of the row; a long title
                // ellipsizes on one line.
                Text(title, Modifier.weight(1f), color = Color.White, maxLines = 1, overflow = TextOverflow.Ellipsis)
                IconButton(onClick = onDismiss) { Icon(Icons.Outlined.Close, null, tint = Color.White) }
            }
            Box(Modifier.weight(1f).fillMaxWidth().padding(8.dp), contentAlignment = Alignment.Center) {
                // Coil loads the file asynchronously. `Fit` scales the picture to show it whole,
                // keeping its aspect ratio inside the padded box.
                AsyncImage(model = file, contentDescription = title, modifier = Modifier.fillMaxSize(), contentScale = ContentScale.Fit)
            }
        }
    }
}
