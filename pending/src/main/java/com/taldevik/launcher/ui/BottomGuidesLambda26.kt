/*
 * Holds the values bottomGuidesAction26 needs and exposes it as a (WebView) -> Unit callback.
 */
package com.taldevik.launcher.ui

import android.content.Context
import android.webkit.WebView
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState

internal class BottomGuidesLambda26(private val context: Context, private val global: String, private val url: String, private val lastUrl: MutableState<String>, private val loadKey: MutableIntState) : (WebView) -> Unit {
    override fun invoke(w: WebView) {
        // lastUrl and loadKey are passed as the same state objects, so the action can change them.
        bottomGuidesAction26(context, global, url, lastUrl, loadKey, w)
    }
}
