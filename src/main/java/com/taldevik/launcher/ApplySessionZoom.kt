/*
 * Keeps the activity's zoom in step with the session: a running session gets its saved zoom back,
 * otherwise the zoom resets to 1.
 */
package com.taldevik.launcher

import com.taldevik.launcher.session.SessionState
import com.taldevik.launcher.wayland.WaylandCompositor

fun applySessionZoom(activity: SessionActivity) {
    if (SessionState.running) {
        activity.gameZoom = SessionState.gameZoom
        // runCatching swallows any failure of the native call, so the activity still keeps the new
        // zoom value.
        runCatching { WaylandCompositor.nativeSetZoom(activity.gameZoom) }
    } else {
        activity.gameZoom = 1f
        SessionState.gameZoom = 1f
        runCatching { WaylandCompositor.nativeSetZoom(1f) }
    }
}
