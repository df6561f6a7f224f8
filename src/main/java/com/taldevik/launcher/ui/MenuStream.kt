package com.taldevik.launcher.ui

import android.util.Log
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.ui.graphics.ImageBitmap
import com.taldevik.launcher.session.CdpPage
import java.util.concurrent.atomic.AtomicBoolean
import org.json.JSONArray
import org.json.JSONObject

// A DevTools connection that screencasts the game menu; its frames are the
// preview the QAM shows on its menu rows.
class MenuStream {
    val live = AtomicBoolean(false)
    val image: MutableState<ImageBitmap?> = mutableStateOf<ImageBitmap?>(null)
    val shape: MutableState<FloatArray?> = mutableStateOf<FloatArray?>(null) // four floats from the probe script: the canvas on the preview

    @Volatile var page: CdpPage? = null

    // Show a frame and mark the stream as feeding it, so a later probe can't draw
    // over it with an older screenshot.
    fun show(frame: ImageBitmap) {
        synchronized(this) {
            image.value = frame
            live.set(true)
        }
    }

    // Attach to the menu's target and start the screencast. False when the
    // connection or the screencast fails.
    fun connect(port: Int, path: String): Boolean {
        // Any earlier connection is dropped, and live is reset so the new page has to send its own
        // frame.
        page?.close()
        page = null
        live.set(false)
        val connected = runCatching {
            CdpPage(port, path) { method, params ->
                if (method == "Page.screencastFrame") {
                    // Each frame is acknowledged, since the screencast waits for acks before
                    // sending more.
                    page?.send("Page.screencastFrameAck", JSONObject().put("sessionId", params.optInt("sessionId")))
                    decodeFrame(params.optString("data"))?.let(::show)
                }
            }
        }.onFailure { Log.w("SteamQam", "devtools connect: $it") }.getOrNull() ?: return false
        // Assigned before the screencast starts so the frame handler can find the page to ack on.
        page = connected
        connected.send("Page.enable")
        val started = connected.call("Page.startScreencast", JSONObject()
            .put("format", "jpeg").put("quality", 85).put("maxWidth", 1920).put("maxHeight", 1440))
        // A reply only counts as started when it holds "result" and no "error".
        if (started == null || started.has("error") || !started.has("result")) {
            connected.close()
            page = null
            return false
        }
        return true
    }

    // One probe: the preview frame, and where the canvas sits on it.
    fun refresh(script: String) {
        val cdp = page ?: return
        // Screenshot while the screencast is not yet feeding frames; once frames
        // arrive the stream owns the preview and a probe must never draw over it.
        if (!live.get()) {
            val raw = cdp.call("Page.captureScreenshot", JSONObject().put("format", "jpeg").put("quality", 85))
            raw?.optJSONObject("result")?.optString("data")?.let(::decodeFrame)?.let { shot ->
                synchronized(this) { if (!live.get()) show(shot) }
            }
        }
        val parts = (cdp.evaluate(script) as? String) ?: return
        runCatching {
            val array = JSONArray(parts)
            // getDouble throws on a short or non-numeric array; runCatching then keeps the
            // previous shape.
            val geometry = FloatArray(4) { array.getDouble(it).toFloat() }
            // A new array never equals the old one by reference, so writing only on changed
            // contents avoids needless recompositions.
            if (!geometry.contentEquals(shape.value)) shape.value = geometry
        }
    }

    // Tear down once: stop the stream, restore the page, close the socket.
    fun stop(restore: String) {
        val cdp = page ?: return
        // Cleared first so a second call returns at once.
        page = null
        runCatching { cdp.send("Page.stopScreencast") }
        runCatching { cdp.evaluate(restore) }
        cdp.close()
    }

    // The preview, ready to draw. Null until the first frame and its geometry
    // have both arrived. The last value is clamped between a quarter of and the
    // full first value.
    fun frame(): QamFrame? {
        val bitmap = image.value ?: return null
        val geometry = shape.value
        // The negated comparison also rejects NaN.
        if (geometry == null || !(geometry[0] > 0f)) return null
        // With a first value of 800, a last value of 50 becomes 200 and 1000 becomes 800.
        return QamFrame(bitmap, geometry[0], geometry[1], geometry[3].coerceIn(geometry[0] * 0.25f, geometry[0]))
    }
}
