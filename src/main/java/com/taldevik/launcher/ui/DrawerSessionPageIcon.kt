/*
 * Wraps a launchable app in an object that fills any plain composable slot, so the icon can be
 * passed around as a value.
 */
package com.taldevik.launcher.ui

import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.unit.dp

import com.taldevik.launcher.HomeApp

/** Draws the app's icon, if it has one, clipped to a rounded square. */
internal class DrawerSessionPageIcon(private val app: HomeApp.LaunchableApp) :
    @Composable () -> Unit {
    @Composable override fun invoke() {
        // With no icon, nothing is drawn and no space is reserved.
        app.icon?.let {
            // A null contentDescription marks the image as decorative for accessibility services.
            Image(
                bitmap = it.asImageBitmap(),
                contentDescription = null,
                modifier = Modifier.size(26.dp).clip(RoundedCornerShape(6.dp)),
            )
        }
    }
}
