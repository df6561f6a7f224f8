/*
 * Shows composable content on another display through an InputPresentation that shares the
 * caller's composition context. The presentation lives for the life of a DisposableEffect and is
 * dismissed on dispose. If the host is a SessionActivity, it is told when the window opens and
 * closes. An observer on the host's lifecycle hides the window on stop and shows it again on
 * start. The dismiss callback runs on cancel, on an invalid display, or when showing fails.
 */
package com.taldevik.launcher.ui

import android.os.PowerManager
import android.view.Display
import android.view.WindowManager
import androidx.activity.ComponentActivity
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.ProvidableCompositionLocal
import androidx.compose.runtime.rememberCompositionContext
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.staticCompositionLocalOf
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import com.taldevik.launcher.SessionActivity

/**
 * Null unless provided; InputPresentation provides its host activity to the content it composes.
 */
val LocalInputActivity: ProvidableCompositionLocal<ComponentActivity?> = staticCompositionLocalOf { null }

/**
 * Returns false when no PowerManager is available, so the stop observer then treats every stop as
 * a normal one.
 */
fun ComponentActivity.screenIsOff(): Boolean {
    val power = getSystemService(PowerManager::class.java)
    return power != null && !power.isInteractive
}

@Composable
fun InputDisplayContent(
    host: ComponentActivity,
    display: Display,
    onDismiss: () -> Unit,
    content: @Composable () -> Unit,
) {
    val parent = rememberCompositionContext()
    // The content and dismiss callback are read through state, so a recomposition with new lambdas
    // uses them without restarting the effect.
    val currentContent = rememberUpdatedState(content)
    val currentOnDismiss = rememberUpdatedState(onDismiss)
    // The presentation is rebuilt only when the host or the display id changes.
    DisposableEffect(host, display.displayId) {
        val presentation = InputPresentation(host, display, parent, currentContent)
        presentation.setOnCancelListener { currentOnDismiss.value() }
        (host as? SessionActivity)?.inputWindowShown(display.displayId)
        // Runs at start and again on every ON_START. An invalid display, or an
        // InvalidDisplayException from show, dismisses the window and notifies the caller instead.
        fun show() {
            if (!display.isValid) {
                currentOnDismiss.value()
                return
            }
            try {
                presentation.show()
            } catch (_: WindowManager.InvalidDisplayException) {
                presentation.dismiss()
                currentOnDismiss.value()
            }
        }
        show()

        val observer = LifecycleEventObserver { _, event ->
            // A stop caused by the screen turning off keeps the presentation visible.
            if (event == Lifecycle.Event.ON_STOP && !host.screenIsOff()) {
                presentation.hide()
            }
            if (event == Lifecycle.Event.ON_START) {
                show()
            }
        }
        host.lifecycle.addObserver(observer)

        onDispose {
            host.lifecycle.removeObserver(observer)
            presentation.dismiss()
            (host as? SessionActivity)?.inputWindowClosed(display.displayId)
        }
    }
}
