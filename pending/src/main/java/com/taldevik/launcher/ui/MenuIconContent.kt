package com.taldevik.launcher.ui

import android.graphics.Bitmap
import androidx.compose.runtime.Composable

// Icon slot content for a shortcut entry of the app menu, built from its loaded bitmap.
private class MenuIconContent(private val icon: Bitmap?) : @Composable () -> Unit {
    @Composable
    override fun invoke() {
        // A null icon is passed to MenuIcon unchanged.
        com.taldevik.launcher.ui.MenuIcon(icon)
    }
}
