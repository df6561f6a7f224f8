package com.taldevik.launcher.input

import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.os.Handler
import android.os.Looper
import com.taldevik.launcher.wayland.WaylandCompositor

/**
 * Shares the clipboard between Android and the session: text copied on the phone becomes the
 * guest's selection, and text the guest copies lands on the phone's clipboard. [captureGuest]
 * takes the guest's next copy for the app itself instead.
 */
class SessionClipboard(context: Context) : WaylandCompositor.ClipboardListener {
    private val clipboard = context.getSystemService(ClipboardManager::class.java)
    private val handler = Handler(Looper.getMainLooper())
    private var started = false
    /** The text last exchanged, so an echo of it is not sent back. */
    private var last: String? = null
    private var capture: ((String?) -> Unit)? = null
    private var captureTimeout: Runnable? = null

    private val hostChanged = ClipboardManager.OnPrimaryClipChangedListener { refresh() }

    fun start() {
        if (started) return
        started = true
        WaylandCompositor.setClipboardListener(this)
        clipboard?.addPrimaryClipChangedListener(hostChanged)
        refresh()
    }

    fun stop() {
        if (!started) return
        started = false
        clipboard?.removePrimaryClipChangedListener(hostChanged)
        WaylandCompositor.clearClipboardListener(this)
        finishCapture(null)
    }

    /** Sends the phone's clipboard text to the guest if it changed. */
    fun refresh() {
        if (!started) return
        val text = runCatching { clipboard?.primaryClip?.takeIf { it.itemCount > 0 }?.getItemAt(0)?.text?.toString() }
            .getOrNull() ?: return
        if (text == last) return
        last = text
        WaylandCompositor.setClipboardText(text)
    }

    /**
     * Takes the guest's next clipboard text, within [timeoutMs], for [done] rather than the
     * phone's clipboard. When nothing comes in time, [onTimeout] runs and [done] gets null.
     */
    fun captureGuest(timeoutMs: Long, onTimeout: () -> Unit, done: (String?) -> Unit) {
        finishCapture(null)
        capture = done
        val timeout = Runnable {
            captureTimeout = null
            onTimeout()
            finishCapture(null)
        }
        captureTimeout = timeout
        handler.postDelayed(timeout, timeoutMs)
    }

    override fun onGuestClipboardText(text: String) {
        handler.post {
            if (capture != null) {
                finishCapture(text)
                return@post
            }
            if (text == last) return@post
            last = text
            runCatching { clipboard?.setPrimaryClip(ClipData.newPlainText("session", text)) }
        }
    }

    private fun finishCapture(text: String?) {
        captureTimeout?.let(handler::removeCallbacks)
        captureTimeout = null
        val done = capture ?: return
        capture = null
        done(text)
    }
}
