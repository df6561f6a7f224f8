/*
 * Renders Compose content in a Presentation window on another display. The host activity serves as
 * the window's lifecycle, view-model, saved-state and back-press owner, and the caller's
 * composition context serves as its parent. onCreate styles the window and builds the ComposeView.
 * dismiss disposes that composition before closing the window. prepareInputEditor makes the window
 * full-screen and immersive and keeps the screen on.
 */
package com.taldevik.launcher.ui

import android.app.Presentation
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.os.Bundle
import android.view.Display
import android.view.WindowManager
import androidx.activity.ComponentActivity
import androidx.activity.setViewTreeOnBackPressedDispatcherOwner
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionContext
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.State
import androidx.compose.ui.platform.ComposeView
import androidx.lifecycle.setViewTreeLifecycleOwner
import androidx.lifecycle.setViewTreeViewModelStoreOwner
import androidx.savedstate.setViewTreeSavedStateRegistryOwner
import android.view.View
import android.view.ViewGroup
import android.view.Window

internal class InputPresentation(
    private val host: ComponentActivity,
    display: Display,
    private val parent: CompositionContext,
    private val content: State<@Composable () -> Unit>,
) : Presentation(host, display) {
    /**
     * Set in onCreate and cleared in dismiss, so it is null before the window is created and after
     * it is dismissed.
     */
    var compose: ComposeView? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        window?.apply {
            setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
            // The background is transparent and nothing is dimmed, so only the composed content
            // draws in this window.
            clearFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND)
            prepareInputEditor()
            // ComposeView looks these owners up in its view tree, and this window does not belong
            // to the activity, so they are pointed at the host explicitly.
            decorView.setViewTreeLifecycleOwner(host)
            decorView.setViewTreeViewModelStoreOwner(host)
            decorView.setViewTreeSavedStateRegistryOwner(host)
            decorView.setViewTreeOnBackPressedDispatcherOwner(host)
        }
        compose = ComposeView(host).apply {
            // Linking to the parent context lets composition locals and invalidations flow from
            // the caller's composition.
            setParentCompositionContext(this@InputPresentation.parent)
            setContent {
                CompositionLocalProvider(LocalInputActivity provides host) {
                    // The state is read on each recomposition, so new content from the caller
                    // shows without recreating the window.
                    content.value()
                }
            }
        }
        setContentView(compose!!)
    }

    override fun dismiss() {
        // The composition is disposed before the window closes; nulling the field makes a repeated
        // dismiss skip disposal.
        compose?.disposeComposition()
        compose = null
        super.dismiss()
    }
}

// Full-screen, immersive window that keeps the screen on while editing.
@Suppress("DEPRECATION")
fun Window.prepareInputEditor() {
    // Full-screen and keep-screen-on flags are combined with MATCH_PARENT layout. The deprecated
    // system-UI flags then hide the status and navigation bars with sticky immersive behaviour.
    addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN or WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
    setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT)
    decorView.systemUiVisibility = View.SYSTEM_UI_FLAG_HIDE_NAVIGATION or
        View.SYSTEM_UI_FLAG_FULLSCREEN or
        View.SYSTEM_UI_FLAG_LAYOUT_STABLE or
        View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION or
        View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN or
        View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY
}
