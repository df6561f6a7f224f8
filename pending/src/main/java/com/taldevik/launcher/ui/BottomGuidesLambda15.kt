/*
 * Adapts bottomGuidesAction15 to a (Context) -> WebView factory by holding the name, context,
 * launchTarget and callbacks it needs.
 */
package com.taldevik.launcher.ui

import android.content.Context
import android.webkit.WebView

internal class BottomGuidesLambda15(private val appName: String, private val context: Context, private val launchTarget: Float, private val persistent: (String) -> Unit, private val smoothed: () -> Unit, private val force: (Float) -> Unit, private val onLongPress: (String, Float) -> Unit) : (Context) -> WebView {
    override fun invoke(c: Context): WebView {
        // Both the captured context and the context passed in are forwarded, with c last.
        return bottomGuidesAction15(appName, context, launchTarget, persistent, smoothed, force, onLongPress, c)
    }
}
