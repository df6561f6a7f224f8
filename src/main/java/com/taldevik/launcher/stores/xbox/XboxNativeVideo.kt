package com.taldevik.launcher.stores.xbox

import android.content.Context
import android.graphics.PixelFormat
import android.hardware.HardwareBuffer
import android.media.Image
import android.media.ImageReader
import android.os.Handler
import android.os.HandlerThread
import android.view.Surface

import com.taldevik.launcher.gpu.FrameGen
import com.taldevik.launcher.gpu.Lossless
import com.taldevik.launcher.wayland.CompositorHost
import com.taldevik.launcher.wayland.WaylandCompositor

import java.io.File
import java.util.ArrayDeque
import java.util.concurrent.CountDownLatch

import org.webrtc.EglBase
import org.webrtc.EglRenderer
import org.webrtc.GlRectDrawer
import org.webrtc.VideoFrame
import org.webrtc.VideoSink

/**
 * The native (compositor) side of xCloud video. Decoded frames come in as a
 * [VideoSink], get drawn with WebRTC's GL renderer into an [ImageReader], and
 * the reader's hardware buffers are handed to
 * [WaylandCompositor.nativeStreamFrame].
 */
class XboxNativeVideo(
    private val context: Context,
    eglBase: EglBase,
    private val log: (String) -> Unit,
) : VideoSink {

    companion object {
        const val FG_OFF = "off"
        const val FG_DDFG = "ddfg"
        const val FG_LSFG = "lsfg"
        const val FG_LSFG3 = "lsfg3"
        const val FG_LSFG4 = "lsfg4"

        private const val SCALE_FIT = 1
        private const val ALIGN_CENTER = 0

        fun isLsfg(mode: String) = mode == FG_LSFG || mode == FG_LSFG3 || mode == FG_LSFG4

        /** Output frames per rendered frame for a mode (0 when off, 3 or 4 for those LSFG modes, else 2). */
        fun multiplier(mode: String): Int = when (mode) {
            FG_OFF -> 0
            FG_LSFG3 -> 3
            FG_LSFG4 -> 4
            else -> 2
        }

        /** The selectable frame-generation modes; the LSFG ones only when [lsfg] is set. */
        fun modes(lsfg: Boolean): List<String> =
            if (lsfg) listOf(FG_OFF, FG_DDFG, FG_LSFG, FG_LSFG3, FG_LSFG4)
            else listOf(FG_OFF, FG_DDFG)

        fun modeName(mode: String) = when (mode) {
            FG_DDFG -> "DDFG 2×"
            FG_LSFG -> "LSFG 2×"
            FG_LSFG3 -> "LSFG 3×"
            FG_LSFG4 -> "LSFG 4×"
            else -> "Off"
        }

        fun lsfgReady(context: Context): Boolean = Lossless.state(context).ready
    }

    private val egl = EglRenderer("xcloud-native").apply {
        init(eglBase.eglBaseContext, EglBase.CONFIG_RGBA, GlRectDrawer())
    }
    private val readerThread = HandlerThread("xcloud-frames").apply { start() }
    private val readerHandler = Handler(readerThread.looper)

    private var reader: ImageReader? = null
    private var readerW = 0
    private var readerH = 0
    private var surface: Surface? = null

    // WebRTC calls onFrame on its own thread while the other entry points run
    // elsewhere. Every touch of [surface], [reader] and the attach state goes
    // through this lock.
    private val lock = Any()

    @Volatile private var frameGen = FG_OFF
    @Volatile private var fpsTarget = 0 // 0 = display refresh rate
    @Volatile private var refreshHz = 60f
    private var attached = false
    private var nextDueNs = 0L

    @Volatile var frames = 0L; private set
    @Volatile var onFirstFrame: (() -> Unit)? = null

    /** Attaches the compositor to [target], or releases it when [target] is null. */
    fun setSurface(target: Surface?, width: Int, height: Int, displayRefreshHz: Float) {
        synchronized(lock) {
            // Stored even when detaching, so a later applyFrameGen uses the latest rate.
            refreshHz = displayRefreshHz
            if (target == null) {
                // Release the compositor synchronously while the Surface is still ours.
                if (attached) letGo()
                attached = false
                surface = null
                return
            }
            surface = target
            val runtime = File(context.cacheDir, "xcloud-wayland").apply { mkdirs() }.path
            val nativeLib = context.applicationInfo.nativeLibraryDir
            val native = CompositorHost.startOrAttach(
                context, target, runtime, null, null, nativeLib, width, height, displayRefreshHz, 0,
            )
            if (native) {
                // Scaling is set only when this call started the compositor. An already-running
                // one keeps its mode.
                WaylandCompositor.nativeSetScaleMode(SCALE_FIT, ALIGN_CENTER)
                log("compositor started on ${width}x$height at ${displayRefreshHz.toInt()} Hz")
            } else {
                // The compositor was already running; its output follows the new size.
                WaylandCompositor.nativeResizeOutput(width, height)
            }
            WaylandCompositor.nativeStreamMode(true)
            attached = true
            applyFrameGen()
        }
    }

    /** Releases the compositor's hold on the Surface and waits up to a second for it. */
    private fun letGo() {
        WaylandCompositor.nativeSetFrameGenArmed(false, 0, 0)
        CompositorHost.detach(surface)

        // A vsync tick lets the compositor act on the detach before we wait for it.
        WaylandCompositor.nativeVsync(System.nanoTime())
        // On timeout, release carries on regardless, after logging.
        if (!WaylandCompositor.nativeWaitSurface(1000))
            log("compositor did not let go of the screen within 1 s")
    }

    fun setFpsTarget(fps: Int) {
        // The value is stored even while detached. setSurface applies it on the next attach
        // through applyFrameGen.
        fpsTarget = fps
        synchronized(lock) { if (attached) applyFrameGen() }
    }

    fun setFrameGeneration(mode: String) {
        frameGen = mode
        synchronized(lock) { if (attached) applyFrameGen() }
    }

    override fun onFrame(frame: VideoFrame) {
        val w = frame.rotatedWidth
        val h = frame.rotatedHeight
        // The reader is rebuilt before the frame is drawn, so each frame renders into a surface of
        // its own size. The first frame always builds one, because readerW and readerH start at 0.
        synchronized(lock) { if (w != readerW || h != readerH) startReader(w, h) }
        egl.onFrame(frame)
    }

    private fun startReader(w: Int, h: Int) {
        // Take the renderer off the old reader before closing it.
        if (reader != null) {
            // Detaches the renderer's EGL surface from the old reader's Surface before that reader
            // closes.
            val released = CountDownLatch(1)
            egl.releaseEglSurface { released.countDown() }
            released.await()
        }
        // Images from the old reader must not outlive it.
        for (img in held)
            runCatching { img.close() }
        held.clear()
        reader?.close()

        readerW = w
        readerH = h
        // RGBA buffers the GPU can both render into and sample from.
        val r = ImageReader.newInstance(
            w, h, PixelFormat.RGBA_8888, 4,
            HardwareBuffer.USAGE_GPU_SAMPLED_IMAGE or
            HardwareBuffer.USAGE_GPU_COLOR_OUTPUT,
        )
        r.setOnImageAvailableListener({ onImage(it) }, readerHandler)
        reader = r
        egl.createEglSurface(r.surface)
        log("native video ${w}x$h")
    }

    private fun onImage(r: ImageReader) {
        // acquireLatestImage skips older queued images. If it throws, for example when all four
        // images are already acquired, this callback is dropped.
        val img = runCatching { r.acquireLatestImage() }.getOrNull() ?: return
        synchronized(lock) {
            // Images from a reader retired by a resize are dropped.
            if (r != reader) { img.close(); return }
            val hb = img.hardwareBuffer
            val now = System.nanoTime()
            val fps = fpsTarget
            // With frame generation off and a target below 60 fps, drop frames
            // that arrive before the next due time.
            val tooSoon = frameGen == FG_OFF && fps in 1 until 60 && run {
                // At 30 fps the period is 1,000,000,000 / 30 = 33,333,333 ns, so frames pass about
                // every 33 ms. Targets of 60 and above, or 0, skip pacing entirely.
                val period = 1_000_000_000L / fps
                // Restarting from now when more than a period late stops a stall from leaving the
                // due time far behind, which would let a burst of frames through until it caught
                // up.
                if (nextDueNs == 0L || now - nextDueNs > period) nextDueNs = now
                (now + 4_000_000 < nextDueNs) // 4 ms vsync slack
                    .also { if (!it) nextDueNs += period }
            }
            if (attached && hb != null && !tooSoon) {
                WaylandCompositor.nativeStreamFrame(hb)
                // Counts only frames handed to the compositor, not paced-out or detached ones.
                frames++
                onFirstFrame?.let { onFirstFrame = null; it() }
            }
            // This closes only the buffer object taken from the image. The Image itself stays open
            // in [held].
            hb?.close()
            // Keep the just-acquired image plus one more open; close older ones.
            held.addLast(img)
            while (held.size > 2) held.removeFirst().close()
        }
    }

    /// The most recently acquired images, kept open until newer ones replace them.
    private val held = ArrayDeque<Image>()

    private fun applyFrameGen() {
        // An fps target of 0 falls back to the display refresh rate last given to setSurface.
        val target = if (fpsTarget > 0) fpsTarget.toFloat() else refreshHz
        val mode = when {
            frameGen == FG_DDFG -> FrameGen.Mode("ddfg", 2)
            // Gives 2, 3 or 4 for lsfg, lsfg3 and lsfg4.
            isLsfg(frameGen) -> FrameGen.Mode("lsfg", multiplier(frameGen))
            else -> FrameGen.Mode.OFF
        }
        val fg = FrameGen.apply(context, mode, target)
        val tgt = if (fpsTarget > 0) "$fpsTarget" else "screen"
        log("native frame generation: $frameGen, target $tgt fps${fg?.let { " ($it)" } ?: ""}")
    }

    fun stats(): FloatArray? = synchronized(lock) {
        if (attached) WaylandCompositor.nativeFrameGenStats() else null
    }

    fun frameGenProblem(): Int = synchronized(lock) {
        // -1 means no compositor is attached.
        if (attached) WaylandCompositor.nativeFrameGenProblem() else -1
    }

    fun release() {
        // The renderer goes first, while the reader's surface still exists.
        egl.release()
        synchronized(lock) {
            if (attached) {
                WaylandCompositor.nativeStreamMode(false)
                letGo()
            }
            attached = false
            surface = null
            for (img in held) runCatching { img.close() }
            held.clear()
            reader?.close()
            reader = null
        }
        // Callbacks still queued see reader as null and close their image.
        readerThread.quitSafely()
    }
}
