/*
 * A singleton pen sink that passes each pen sample's coordinates and pressure straight to
 * WaylandCompositor.nativeSendPen.
 */
package com.taldevik.launcher

import com.taldevik.launcher.input.PenStream
import com.taldevik.launcher.wayland.WaylandCompositor

internal object SessionActivityPenSink : PenStream.Sink {
    override fun sample(nx: Int, ny: Int, pressure: Int) = WaylandCompositor.nativeSendPen(nx, ny, pressure)
}
