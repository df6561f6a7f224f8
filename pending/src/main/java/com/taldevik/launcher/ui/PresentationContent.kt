package com.taldevik.launcher.ui

import androidx.activity.ComponentActivity
import androidx.compose.runtime.Composable
import com.taldevik.launcher.SessionActivity
import com.taldevik.launcher.input.InputRole

private class PresentationContent(
    private val draft: SurfaceDraft,
    private val host: ComponentActivity,
    private val role: InputRole,
) {
    @Composable
    fun Content() {
        // Editing is allowed only in SessionActivity with the PRIMARY role; any other host or role
        // gets editable = false.
        SurfaceCanvas(
            draft,
            editable = host is SessionActivity && role == InputRole.PRIMARY,
        )
    }
}
