package com.taldevik.launcher.ui

import androidx.activity.ComponentActivity
import androidx.compose.runtime.Composable
import com.taldevik.launcher.SessionActivity
import com.taldevik.launcher.input.InputRole

internal class PresentationContent(
    private val draft: SurfaceDraft,
    private val host: ComponentActivity,
    private val role: InputRole,
) {
    @Composable
    fun Content() {
        // The canvas is see-through only in SessionActivity with the PRIMARY role (the game shows
        // under it); any other host or role draws it opaque.
        SurfaceCanvas(
            draft,
            transparent = host is SessionActivity && role == InputRole.PRIMARY,
        )
    }
}
