package com.taldevik.launcher.ui

import android.app.Presentation
import android.graphics.drawable.ColorDrawable
import android.os.Bundle
import android.view.Display
import android.view.WindowManager
import androidx.activity.ComponentActivity
import androidx.activity.setViewTreeOnBackPressedDispatcherOwner
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.ComposeView
import androidx.lifecycle.setViewTreeLifecycleOwner
import androidx.lifecycle.setViewTreeViewModelStoreOwner
import androidx.savedstate.setViewTreeSavedStateRegistryOwner

/**
 * A non-cancelable [Presentation] that hosts the input-surface editor on another display.
 *
 * The [host] activity is reused as the presentation's lifecycle/viewmodel/saved-state/back
 * owner so the hosted [ComposeView] resolves its dependencies like the activity content
 * does; [TaldeVikTheme] is applied inside because the presentation window has its own content.
 */
class SurfaceEditorPresentation(
    private val host: ComponentActivity,
    display: Display,
    private val transparent: Boolean,
    private val content: @Composable () -> Unit,
) : Presentation(host, display) {

    /**
     * Kept only so dismiss can dispose the composition.
     */
    private var view: ComposeView? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Back press and outside touches do not dismiss it; only an explicit dismiss does.
        setCancelable(false)
        // The presentation window never takes input focus.
        window?.addFlags(WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE)
        window?.let { it.prepareInputEditor() }
        // Owners go on the decor view before setContentView, so the ComposeView finds them once
        // attached.
        window?.decorView?.let { decor ->
            decor.setViewTreeLifecycleOwner(host)
            decor.setViewTreeViewModelStoreOwner(host)
            decor.setViewTreeSavedStateRegistryOwner(host)
            decor.setViewTreeOnBackPressedDispatcherOwner(host)
        }
        // Clear the window background so a transparent surface shows what is behind it.
        window?.setBackgroundDrawable(ColorDrawable(android.graphics.Color.TRANSPARENT))
        val composeView = ComposeView(context).apply {
            setContent {
                TaldeVikTheme {
                    // The window background is always cleared, so this colour alone decides
                    // whether the surface is opaque.
                    Surface(Modifier.fillMaxSize(), color = if (transparent) Color.Transparent else MaterialTheme.colorScheme.surface) {
                        content()
                    }
                }
            }
        }
        setContentView(composeView)
        view = composeView
    }

    override fun dismiss() {
        // Disposed before super.dismiss; a repeated dismiss finds null and only calls super.
        view?.disposeComposition()
        view = null
        super.dismiss()
    }
}
