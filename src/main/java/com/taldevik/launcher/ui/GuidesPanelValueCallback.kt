/*
 * Resumes a suspended coroutine when a WebView Boolean callback fires.
 */
package com.taldevik.launcher.ui

import android.webkit.ValueCallback

import kotlin.coroutines.resume

import kotlinx.coroutines.CancellableContinuation

internal class GuidesPanelValueCallback(private val cont: CancellableContinuation<Unit>) : ValueCallback<Boolean> {
    override fun onReceiveValue(ok: Boolean?) {
        // The ok value is ignored, so true, false and null all resume.
        cont.resume(Unit)
    }
}
