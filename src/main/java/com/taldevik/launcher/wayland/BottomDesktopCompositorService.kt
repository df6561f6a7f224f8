package com.taldevik.launcher.wayland

import android.app.Service
import android.content.Intent
import android.os.Handler
import android.os.IBinder
import android.os.Looper
import android.os.Message
import android.os.Messenger
import android.os.Process
import android.system.Os
import android.util.Log
import android.view.Surface
import com.taldevik.launcher.core.FileUtils
import com.taldevik.launcher.gpu.TurnipDriver
import java.io.File

/**
 * The bottom screen's Wayland compositor, running in its own process. The bottom Activity
 * binds to it and hands over a Surface through a [Messenger]; input, resizes and stop requests
 * arrive the same way, and the service answers with [MSG_ATTACHED] and [MSG_FIRST_FRAME].
 *
 * The process ends when the desktop is stopped ([MSG_STOP]) or when the binding goes away
 * ([onUnbind]); [MSG_DETACH] only detaches the compositor from its surface.
 */
class BottomDesktopCompositorService : Service() {

    /**
     * Echoed in every reply so the client can match it to its attach. It is also read from the
     * first-frame listener.
     */
    @Volatile
    private var attachTag = 0

    private var client: Messenger? = null

    /** The mode last applied, so only an actual change triggers a resize. */
    private var outputWidth = 0
    private var outputHeight = 0

    /**
     * Runs on the main looper, so messages are handled one at a time and the output size fields
     * need no locking.
     */
    private val handler = object : Handler(Looper.getMainLooper()) {
        override fun handleMessage(msg: Message) {
            when (msg.what) {
                MSG_ATTACH -> attach(msg)
                MSG_DETACH -> CompositorHost.detach(null)
                // arg1 carries a low byte plus the remaining bits (shr keeps the sign); arg2
                // carries two unsigned 16-bit halves, so 0x007802D0 yields 120 and 720.
                MSG_TOUCH -> WaylandCompositor.nativeSendTouch(
                    msg.arg1 and 0xFF, msg.arg1 shr 8,
                    msg.arg2 ushr 16, msg.arg2 and 0xFFFF,
                )
                MSG_KEY -> WaylandCompositor.nativeSendKeyOrdered(msg.arg1, msg.arg2)
                MSG_TEXT -> msg.data?.getString(KEY_TEXT)?.let { WaylandCompositor.textInputCommit(it) }
                MSG_STOP -> {
                    Log.i(TAG, "bottom-screen desktop closed; ending its compositor process")
                    CompositorHost.detach(null)
                    // Give the detach a moment before the process goes.
                    postDelayed({ Process.killProcess(Process.myPid()) }, 300)
                }
                MSG_NEW_GUEST -> WaylandCompositor.nativeResetFirstFrame()
                MSG_POINTER -> WaylandCompositor.nativeSendPointer(1, msg.arg1, msg.arg2)
                // The third value defaults to 0 when the data has no KEY_B.
                MSG_SCENE -> WaylandCompositor.nativeSendSceneInput(
                    msg.arg1, msg.arg2, msg.peekData()?.getInt(KEY_B) ?: 0,
                )
                MSG_CURSOR -> if (CompositorHost.isStarted()) {
                    WaylandCompositor.nativeSetCursorComposite(msg.arg1 != 0)
                }
                MSG_RESIZE -> resize(msg.arg1, msg.arg2)
                else -> super.handleMessage(msg)
            }
        }
    }
    private val messenger = Messenger(handler)

    override fun onBind(intent: Intent?): IBinder = messenger.binder

    /** When the last client unbinds, the whole compositor process ends with it. */
    override fun onUnbind(intent: Intent?): Boolean {
        // Ends the process, so the return value is not reached in practice.
        Process.killProcess(Process.myPid())
        return false
    }

    private fun attach(msg: Message) {
        // Without a Surface or data the attach is ignored and no MSG_ATTACHED is sent.
        val surface = msg.obj as? Surface ?: return
        val data = msg.data ?: return
        client = msg.replyTo
        attachTag = msg.arg1
        val renderDir = File(data.getString(KEY_RUNTIME_DIR) ?: return)
        renderDir.mkdirs()
        val width = data.getInt(KEY_WIDTH)
        val height = data.getInt(KEY_HEIGHT)

        // One-time setup, only when no compositor is running yet.
        if (!CompositorHost.isStarted()) {
            FileUtils.copyAsset(this, "wayland/keymap.xkb", File(renderDir, "keymap.xkb"))
            data.getString(KEY_LOG)?.let { logPath ->
                WaylandCompositor.setSessionLogFile(File(logPath))
                // Tell the native side where the compositor's log goes.
                runCatching { Os.setenv("DD_WAYLAND_LOG", logPath, true) }
                    .onFailure { Log.w(TAG, "could not point the compositor's log at $logPath", it) }
            }
            WaylandCompositor.setFirstFrameListener { reply(MSG_FIRST_FRAME) }
            WaylandCompositor.nativeSetScaleMode(SCALE_FIT, ALIGN_CENTER)
        }

        val driver = TurnipDriver(this)
        // The driver is installed only for the first start; on a re-attach vkIcd is null, so no
        // driver paths are passed.
        val vkIcd = if (CompositorHost.isStarted()) null else driver.install()
        // Computed before startOrAttach, which makes isStarted true; checked afterwards, a first
        // start would be taken for a resize.
        val changed = CompositorHost.isStarted() && (width != outputWidth || height != outputHeight)
        val started = CompositorHost.startOrAttach(
            service = this,
            surface = surface,
            renderDir = renderDir.path,
            driverPath = vkIcd?.let { driver.driverPath(it) },
            driverDir = vkIcd?.let { driver.libraryName(it) },
            sameUidDriverDir = applicationInfo.nativeLibraryDir,
            width = width,
            height = height,
            refreshHz = data.getFloat(KEY_REFRESH, 60f),
            socketIndex = 0,
        )
        // Recorded on the first start too, so a later resize or re-attach compares against the
        // size actually in use.
        outputWidth = width
        outputHeight = height
        // A re-attach at a different size has to be announced to the running compositor.
        if (changed) WaylandCompositor.nativeResizeOutput(width, height)
        Log.i(TAG, (if (started) "compositor started" else "compositor attached") +
            " at ${width}x$height in ${renderDir.path}")
        reply(MSG_ATTACHED)
    }

    /** Resizes the running output, only when the size actually changed. */
    private fun resize(width: Int, height: Int) {
        // Sizes of zero or less, and resizes before a compositor runs, are dropped without being
        // recorded.
        if (width <= 0 || height <= 0 || !CompositorHost.isStarted()) return
        if (width == outputWidth && height == outputHeight) return
        outputWidth = width
        outputHeight = height
        WaylandCompositor.nativeResizeOutput(width, height)
    }

    /** Tagged with the attach that earned it. */
    private fun reply(what: Int) {
        // Before any attach there is no client, so the reply is dropped. A failed send is logged,
        // not thrown.
        val target = client ?: return
        runCatching { target.send(Message.obtain(null, what, attachTag, 0)) }
            .onFailure { Log.w(TAG, "the session process did not take message $what", it) }
    }

    companion object {
        private const val TAG = "BottomDesktopComp"
        private const val SCALE_FIT = 1
        private const val ALIGN_CENTER = 0

        const val MSG_ATTACH = 1
        const val MSG_DETACH = 2
        const val MSG_TOUCH = 3
        const val MSG_KEY = 4
        const val MSG_TEXT = 5
        const val MSG_STOP = 6
        const val MSG_NEW_GUEST = 7
        const val MSG_POINTER = 8
        const val MSG_SCENE = 9
        const val MSG_CURSOR = 10
        const val MSG_RESIZE = 11
        const val MSG_ATTACHED = 101
        const val MSG_FIRST_FRAME = 102

        const val KEY_RUNTIME_DIR = "runtimeDir"
        const val KEY_WIDTH = "width"
        const val KEY_HEIGHT = "height"
        const val KEY_REFRESH = "refresh"
        const val KEY_TEXT = "text"
        const val KEY_LOG = "log"
        const val KEY_B = "b"
    }
}
