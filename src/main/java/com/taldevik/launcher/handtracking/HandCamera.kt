/*
 * Captures 640×480 YUV frames from the chosen tracking camera on a private handler thread. Each
 * frame's luminance plane is copied row by row into a memory-mapped file with the header the class
 * doc lays out. start opens the camera asynchronously: onOpened builds a capture session, and
 * onConfigured starts a repeating record request. Every new image runs publish, which maps the
 * file on first use. stop sets a flag under the instance lock and then releases the session,
 * device, reader and thread; a camera that opens after stop is closed at once.
 */
package com.taldevik.launcher.handtracking

import android.annotation.SuppressLint
import android.content.Context
import android.graphics.ImageFormat
import android.hardware.camera2.CameraCaptureSession
import android.hardware.camera2.CameraDevice
import android.hardware.camera2.CameraManager
import android.hardware.camera2.CaptureRequest
import android.media.ImageReader
import android.os.Build
import android.os.Handler
import android.os.HandlerThread
import android.util.Log
import android.util.Range
import java.io.File
import java.io.RandomAccessFile
import java.nio.ByteOrder
import java.nio.MappedByteBuffer
import java.nio.channels.FileChannel

/**
 * Streams a phone camera to the hand tracker: each frame's luminance goes into the shared
 * [file], with the camera's intrinsics, for the tracker in the guest to read. [preview] keeps
 * the newest frame for the setup screen as well. [bareHands] tells the tracker whether the hands
 * hold no controller.
 *
 * File layout, little endian: 0 magic u32, 4 version u32, 8 seq u32 (odd while a frame is being
 * written), 12 flags u32 (bit0 bare hands), 16 width u32, 20 height u32, 24 timeNs u64,
 * 32 fx, 36 fy, 40 cx, 44 cy (f32), then width × height bytes of luminance.
 */
class HandCamera(context: Context, private val file: File, private val preview: Boolean) {
    private val app = context.applicationContext
    private val manager = app.getSystemService(CameraManager::class.java)

    /**
     * Read on every publish, so a change reaches the flags word of the next written frame.
     */
    @Volatile var bareHands = false

    /** The newest frame's luminance, kept only with [preview]. */
    @Volatile var lastFrame: ByteArray? = null
        private set

    private var thread: HandlerThread? = null
    private var device: CameraDevice? = null
    private var session: CameraCaptureSession? = null
    private var reader: ImageReader? = null
    private var map: MappedByteBuffer? = null
    /**
     * Written at offset 8. publish raises it to an odd value before copying pixels and to the next
     * even value after, so a reader that sees an odd or changed value knows the frame was
     * mid-write.
     */
    private var seq = 0
    /**
     * Set under the instance lock, so onOpened either sees it or stores its device before stop
     * closes the device. It is never cleared, so an instance streams for one start–stop cycle
     * only.
     */
    private var stopped = false

    /** Opens the camera of [side] ("front"/"back", null for the default) and starts streaming. */
    @SuppressLint("MissingPermission")
    fun start(side: String?) {
        // Returns with nothing started when permission is missing or no realtime camera suits the
        // side.
        if (!HandTracking.permitted(app)) return
        val camera = TrackingCameras.pick(HandTracking.cameras(app), side) ?: return
        // The handler on this thread runs the image, device and session callbacks, so publish
        // always runs here.
        val worker = HandlerThread("HandCamera").also { it.start() }
        thread = worker
        val handler = Handler(worker.looper)
        // At most two images are held. acquireLatestImage drops older ones, so a slow publish
        // skips frames instead of queueing them.
        val imageReader = ImageReader.newInstance(WIDTH, HEIGHT, ImageFormat.YUV_420_888, 2)
        reader = imageReader
        val zoom = camera.zoom()
        // The intrinsics are taken once for the fixed output size and zoom, and every published
        // frame carries the same values.
        val intrinsics = camera.intrinsics(WIDTH, HEIGHT, zoom, 0)
        imageReader.setOnImageAvailableListener({ r ->
            val image = r.acquireLatestImage() ?: return@setOnImageAvailableListener
            try {
                // Plane 0 of YUV_420_888 is luminance. Its rowStride can exceed the width, which
                // publish allows for.
                val plane = image.planes[0]
                publish(plane.buffer, plane.rowStride, image.width, image.height, image.timestamp, intrinsics)
            } finally {
                // Closing in finally hands the image back even if publish throws; with only two
                // images held, unclosed ones would stop new frames.
                image.close()
            }
        }, handler)
        // This catches only a synchronous throw from openCamera. Later failures arrive through
        // onError or onConfigureFailed and are logged.
        runCatching {
            manager?.openCamera(camera.id, object : CameraDevice.StateCallback() {
                override fun onOpened(opened: CameraDevice) {
                    synchronized(this@HandCamera) {
                        if (stopped) { opened.close(); return }
                        device = opened
                    }
                    @Suppress("DEPRECATION")
                    opened.createCaptureSession(listOf(imageReader.surface), object : CameraCaptureSession.StateCallback() {
                        override fun onConfigured(configured: CameraCaptureSession) {
                            // Same guard as onOpened, for a session configured after stop. This
                            // read does not take the lock.
                            if (stopped) { configured.close(); return }
                            session = configured
                            // The frame rate is pinned to the camera's chosen AE range. A zoom
                            // ratio below 1 is requested only on API 30 and up, where
                            // CONTROL_ZOOM_RATIO exists.
                            val request = opened.createCaptureRequest(CameraDevice.TEMPLATE_RECORD).apply {
                                addTarget(imageReader.surface)
                                camera.fps?.let { set(CaptureRequest.CONTROL_AE_TARGET_FPS_RANGE, Range(it.first, it.second)) }
                                if (zoom < 1f && Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                                    set(CaptureRequest.CONTROL_ZOOM_RATIO, zoom)
                                }
                            }
                            // A failure here is only logged, and no frames will arrive.
                            runCatching { configured.setRepeatingRequest(request.build(), null, handler) }
                                .onFailure { Log.w(TAG, "could not start the camera stream", it) }
                        }

                        override fun onConfigureFailed(failed: CameraCaptureSession) {
                            Log.w(TAG, "camera session failed")
                        }
                    }, handler)
                }

                // The device is closed without a reopen, so streaming ends until a new instance
                // starts.
                override fun onDisconnected(lost: CameraDevice) = lost.close()

                override fun onError(failed: CameraDevice, error: Int) {
                    Log.w(TAG, "camera error $error")
                    failed.close()
                }
            }, handler)
        }.onFailure { Log.w(TAG, "could not open camera ${camera.id}", it) }
    }

    fun stop() {
        synchronized(this) { stopped = true }
        runCatching { session?.close() }
        runCatching { device?.close() }
        runCatching { reader?.close() }
        session = null
        device = null
        reader = null
        // quitSafely lets callbacks already queued on the worker finish before the looper ends.
        thread?.quitSafely()
        thread = null
    }

    private fun publish(buffer: java.nio.ByteBuffer, rowStride: Int, width: Int, height: Int, timeNs: Long, k: Intrinsics) {
        // The file is sized from the first frame and reused. 640×480 gives 48 + 307200 = 307248
        // bytes, and later frames must keep that size.
        val m = map ?: open(width * height) ?: return
        // For example, seq goes from 4 to 5 here and to 6 after the pixel copy.
        seq++
        m.putInt(8, seq)
        m.putInt(12, if (bareHands) 1 else 0)
        m.putInt(16, width)
        m.putInt(20, height)
        m.putLong(24, timeNs)
        m.putFloat(32, k.fx); m.putFloat(36, k.fy); m.putFloat(40, k.cx); m.putFloat(44, k.cy)
        val row = ByteArray(width)
        val keep = if (preview) ByteArray(width * height) else null
        for (y in 0 until height) {
            // The source row starts at y × rowStride and the destination at HEADER + y × width, so
            // output rows are packed tightly. For row 2 with stride 704, the source is 1408 and
            // the destination is 48 + 1280 = 1328.
            buffer.position(y * rowStride)
            buffer.get(row, 0, width)
            m.position(HEADER + y * width)
            m.put(row)
            keep?.let { System.arraycopy(row, 0, it, y * width, width) }
        }
        seq++
        m.putInt(8, seq)
        // A new array is published only after it is complete, so the setup screen never sees a
        // partial frame.
        if (keep != null) lastFrame = keep
    }

    /**
     * The mapping stays usable after the RandomAccessFile closes. Magic and version are rewritten
     * on every open.
     */
    private fun open(pixels: Int): MappedByteBuffer? = runCatching {
        file.parentFile?.mkdirs()
        RandomAccessFile(file, "rw").use { raf ->
            val size = (HEADER + pixels).toLong()
            raf.setLength(size)
            raf.channel.map(FileChannel.MapMode.READ_WRITE, 0, size).also { m ->
                m.order(ByteOrder.LITTLE_ENDIAN)
                m.putInt(0, MAGIC)
                m.putInt(4, VERSION)
                // Continues from the file's counter, rounded up to even if a previous writer
                // stopped mid-frame (7 becomes 8), so readers see the sequence keep rising.
                seq = m.getInt(8).let { if (it and 1 == 1) it + 1 else it }
                map = m
            }
        }
    }.getOrElse {
        // Returns null and leaves map unset, so publish drops this frame and tries to open again
        // on the next one.
        Log.w(TAG, "could not open ${file.path}: $it")
        null
    }

    private companion object {
        const val TAG = "HandCamera"
        const val MAGIC = 0x4d434854 // "THCM"
        const val VERSION = 1
        /**
         * The header ends where the cy float at offset 44 ends: 44 + 4 = 48.
         */
        const val HEADER = 48
        const val WIDTH = 640
        const val HEIGHT = 480
    }
}
