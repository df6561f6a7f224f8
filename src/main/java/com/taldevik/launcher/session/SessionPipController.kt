package com.taldevik.launcher.session

import android.app.Activity
import android.app.PictureInPictureParams
import android.content.Context
import android.content.pm.PackageManager
import android.graphics.Rect
import android.os.Build
import android.util.Rational

/**
 * Picture-in-picture for the session window: keeps the window's PiP parameters (aspect of the
 * drawn picture, auto-enter) current, enters on request or when the user leaves, and reports the
 * mode changes. A deliberate move to the back never enters PiP.
 */
class SessionPipController(
    private val activity: Activity,
    private val drawnRect: () -> Rect?,
    private val onChanged: () -> Unit,
    private val launchedByAnotherApp: () -> Boolean,
) {
    private var backgrounding = false
    private var lastKey: String? = null

    private fun eligible(automatic: Boolean): Boolean =
        PipPolicy.eligible(
            SessionState.running, SessionState.firstFrameSeen, SessionState.phase,
            SessionState.suspended, automatic,
        )

    private fun autoEnter(): Boolean =
        !backgrounding && eligible(true) &&
            PipPolicy.autoEnter(SessionPrefs.pipAutoEnter(activity), launchedByAnotherApp())

    private fun params(): PictureInPictureParams {
        val rect = drawnRect()?.takeIf { !it.isEmpty }
        val (w, h) = PipPolicy.aspect(rect?.width() ?: 0, rect?.height() ?: 0)
        val builder = PictureInPictureParams.Builder().setAspectRatio(Rational(w, h))
        rect?.let { builder.setSourceRectHint(it) }
        if (Build.VERSION.SDK_INT >= 31) {
            builder.setAutoEnterEnabled(autoEnter())
            builder.setSeamlessResizeEnabled(false)
        }
        return builder.build()
    }

    /** Pushes the current parameters to the window when they changed, or always when [force]. */
    fun refresh(force: Boolean = false) {
        if (!supported(activity)) return
        val rect = drawnRect()
        val key = "${rect?.flattenToString()} ${autoEnter()}"
        if (!force && key == lastKey) return
        lastKey = key
        runCatching { activity.setPictureInPictureParams(params()) }
    }

    /** Enters PiP now (the menu's PiP action). */
    fun enter() {
        if (!supported(activity) || !eligible(false)) return
        runCatching { activity.enterPictureInPictureMode(params()) }
    }

    /** The user is leaving: before Android 12 there is no auto-enter, so enter here. */
    fun leaving() {
        if (Build.VERSION.SDK_INT < 31 && autoEnter()) enter()
    }

    /** The session is sent to the back on purpose: auto-enter is off until it is resumed. */
    fun background() {
        backgrounding = true
        refresh(true)
    }

    fun resumed() {
        backgrounding = false
        refresh(true)
    }

    fun changed(inPip: Boolean) {
        SessionState.pipActive = inPip
        onChanged()
    }

    companion object {
        fun supported(context: Context): Boolean =
            context.packageManager.hasSystemFeature(PackageManager.FEATURE_PICTURE_IN_PICTURE)
    }
}
