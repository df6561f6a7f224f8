package com.taldevik.launcher.session

import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.ServiceConnection
import android.os.Bundle
import android.os.FileObserver
import android.os.Handler
import android.os.IBinder
import android.os.Looper
import android.os.Message
import android.os.Messenger
import android.util.Log
import android.view.Surface
import com.taldevik.launcher.core.HostProcess
import com.taldevik.launcher.runtime.DesktopCatalog
import com.taldevik.launcher.runtime.LinuxRuntime
import com.taldevik.launcher.runtime.NativeGuest
import com.taldevik.launcher.wayland.BottomDesktopCompositorService
import java.io.File
import org.json.JSONObject

/**
 * Owns the desktop's whole lifecycle: the bound compositor service, the guest process, and the
 * state the UI shows. Single instance.
 */
object BottomDesktop {
    enum class State { OFF, STARTING, RUNNING, ENDED, FAILED }

    private const val TAG = "BottomDesktop"

    /** Short side the desktop renders at. */
    private const val TARGET_SHORT_SIDE = 720f

    /** The output size for a surface of this many pixels. */
    fun outputSizeFor(width: Int, height: Int, fullResolution: Boolean = false): Pair<Int, Int> =
        desktopOutputSize(width, height, fullResolution, TARGET_SHORT_SIDE)

    /** Path of the guest's entry script, inside the installed root. */
    const val SCRIPT = "/usr/local/bin/taldevik-bottom-desktop"

    @Volatile var state: State = State.OFF
        private set

    /** The guest's root PID, -1 while not running. */
    @Volatile private var guestPid: Int = -1

    /** State listeners, invoked on the main thread. */
    private val listeners = mutableSetOf<() -> Unit>()
    private val main = Handler(Looper.getMainLooper())

    var outputSize: Pair<Int, Int> = 0 to 0
        private set

    private var cursorShown = false
    private var attachedSurface: Surface? = null

    /**
     * Generation of the launch the current attachment belongs to, -1 while none. Handed out by
     * [attach] and stamped into arg1 of the activation message; compositor replies carrying
     * another value are ignored.
     */
    private var owner = -1

    // -- compositor service binding ---------------------------------

    private var service: Messenger? = null
    private var binding: ServiceConnection? = null
    private var pendingAttach: Message? = null

    /**
     * Replies from the compositor: 101 (ready: restore the cursor and launch the guest) and
     * 102 (started: the desktop is running). Replies stamped with another owner are dropped.
     */
    private val replies = Messenger(object : Handler(Looper.getMainLooper()) {
        override fun handleMessage(msg: Message) {
            // Compositor replies carry the generation sent with the activation; replies from an
            // earlier attachment are dropped.
            if (msg.arg1 != owner) return
            when (msg.what) {
                BottomDesktopCompositorService.MSG_ATTACHED -> {
                    service?.let {
                        // The compositor may be a fresh instance, so the cursor setting kept in
                        // cursorShown is sent again on every ready reply.
                        send(it, Message.obtain(null, BottomDesktopCompositorService.MSG_CURSOR,
                            if (cursorShown) 1 else 0, 0))
                    }
                    // startGuest sets guestPid to 0 before launching, so a repeated ready reply
                    // cannot start a second guest.
                    if (guestPid < 0 && state == State.STARTING) startGuest()
                }
                BottomDesktopCompositorService.MSG_FIRST_FRAME ->
                    if (state == State.STARTING) setState(State.RUNNING)
            }
        }
    })

    fun available(): Boolean =
        launch?.installed == true &&
            SessionState.running &&
            SessionState.mode != "lxqt"

    /** The guest's pid, -1 while not running. */
    val suspendPid: Int get() = guestPid

    fun addListener(l: () -> Unit) { listeners += l }
    fun removeListener(l: () -> Unit) { listeners -= l }

    /** Called with the guest's text-focus reports -- see [watchIme]. */
    private var onTextInput: ((Boolean) -> Unit)? = null
    private var imeWatcher: FileObserver? = null

    fun setTextInputListener(l: ((Boolean) -> Unit)?) { onTextInput = l }

    /**
     * Watches the guest's ime.json report in [dir] and passes its `textField` flag to the
     * text-input listener. Only completed writes and moves into the directory are reported.
     */
    private fun watchIme(dir: File) {
        imeWatcher?.stopWatching()
        // Clears any ime.json left by an earlier guest, so only reports from this guest reach the
        // listener.
        dir.deleteRecursively()
        dir.mkdirs()
        imeWatcher = object : FileObserver(dir.path, FileObserver.CLOSE_WRITE or FileObserver.MOVED_TO) {
            override fun onEvent(event: Int, path: String?) {
                if (path != "ime.json") return
                val active = try {
                    JSONObject(File(dir, path).readText()).optBoolean("textField")
                } catch (_: Throwable) {
                    return
                }
                // onEvent runs off the main thread. A watcher that has since been replaced or
                // stopped must not reach the listener.
                main.post { if (imeWatcher === this) onTextInput?.invoke(active) }
            }
        }.also { it.startWatching() }
    }

    private fun setState(next: State) {
        // State changes and listener calls always happen on the main thread; calls from other
        // threads are reposted.
        if (Looper.myLooper() != Looper.getMainLooper()) { main.post { setState(next) }; return }
        if (state == next) return
        Log.i(TAG, "state $state -> $next")
        state = next
        // Iterates over a copy, so a listener may add or remove listeners while being notified.
        listeners.toList().forEach { it() }
    }

    /**
     * Wires a fresh window surface: activates the compositor on it at these dimensions, binding
     * the compositor service first if needed.
     */
    fun attach(context: Context, surface: Surface, width: Int, height: Int, refreshHz: Float) {
        val l = launch
        if (l == null || !SessionState.running) { setState(State.FAILED); return }
        val previous = owner
        // An attachment belonging to an older launch is stopped before the new one takes over.
        if (previous != -1 && previous != l.generation) stop(context, previous)

        appContext = context.applicationContext
        owner = l.generation
        outputSize = width to height
        attachedSurface = surface

        val debugDir = File(l.sessionDir, "bottom-desktop").apply { mkdirs() }
        val message = Message.obtain(null, BottomDesktopCompositorService.MSG_ATTACH).apply {
            arg1 = owner
            obj = surface
            replyTo = replies
            data = Bundle().apply {
                putString("runtimeDir", runtimeDir(context).path)
                putInt("width", width)
                putInt("height", height)
                putFloat("refresh", refreshHz)
                putString("log", File(debugDir, "wayland.log").path)
            }
        }

        // Re-attaching while STARTING or RUNNING keeps the current state.
        if (state == State.OFF || state == State.ENDED || state == State.FAILED) {
            setState(State.STARTING)
        }

        val current = service
        if (current != null) send(current, message) else {
            // bind() returns early if a binding already exists. The newest message replaces any
            // earlier pending one and is sent once the service connects.
            pendingAttach = message
            bind(context.applicationContext)
        }
    }

    /** The surface changed size: re-fit the output. */
    fun resize(surface: Surface, width: Int, height: Int) {
        if (surface !== attachedSurface || width <= 0 || height <= 0) return
        if (outputSize == width to height) return
        outputSize = width to height
        // A resize racing the activation must update the one still pending too.
        pendingAttach?.data?.apply { putInt("width", width); putInt("height", height) }
        service?.let { send(it, Message.obtain(null, BottomDesktopCompositorService.MSG_RESIZE, width, height)) }
    }

    /**
     * Its window is gone: tell the compositor to drop it. `surface=null` means "current,
     * unverified"; another surface than the attached one is ignored.
     */
    fun detach(surface: Surface? = null) {
        surface?.let {
            val current = attachedSurface
            if (current != null && it !== current) return
        }
        attachedSurface = null
        pendingAttach = null
        service?.let { send(it, Message.obtain(null, BottomDesktopCompositorService.MSG_DETACH)) }
    }

    fun sendTouch(action: Int, pointerId: Int, x: Int, y: Int) {
        val s = service ?: return
        // x goes in the upper 16 bits and y in the lower 16, each clamped to 0..65535. For
        // example, x=100, y=200 gives 6553600 + 200 = 6553800. The action takes the low 8 bits and
        // pointerId the bits above, so action 1 with pointer 2 gives 513.
        val xy = (x.coerceIn(0, 0xffff) shl 16) or y.coerceIn(0, 0xffff)
        send(s, Message.obtain(null, BottomDesktopCompositorService.MSG_TOUCH,
            (action and 0xff) or (pointerId shl 8), xy))
    }

    /** Move the desktop's pointer without pressing anything. */
    fun sendPointer(x: Int, y: Int) {
        val s = service ?: return
        send(s, Message.obtain(null, BottomDesktopCompositorService.MSG_POINTER, x, y))
    }

    /** Forward a scene message to the compositor. */
    fun sendScene(type: Int, a: Int, b: Int = 0) {
        val s = service ?: return
        val msg = Message.obtain(null, BottomDesktopCompositorService.MSG_SCENE, type, a)
        // A zero b adds no bundle.
        if (b != 0) msg.data = android.os.Bundle().apply { putInt("b", b) }
        send(s, msg)
    }

    /** Show or hide the on-screen cursor. */
    fun showCursor(on: Boolean) {
        cursorShown = on
        service?.let { send(it, Message.obtain(null, BottomDesktopCompositorService.MSG_CURSOR, if (on) 1 else 0, 0)) }
    }

    val connected: Boolean get() = service != null

    fun sendKey(evdev: Int, down: Boolean) {
        val s = service ?: return
        send(s, Message.obtain(null, BottomDesktopCompositorService.MSG_KEY, evdev, if (down) 1 else 0))
    }

    /**
     * Types [text] into the guest. A text made only of control characters (newline, carriage
     * return, backspace, delete, tab) goes as real key presses with Linux evdev codes; anything
     * else goes in as one text event.
     */
    fun sendText(text: String) {
        val s = service ?: return
        // all() is true for an empty string, so the isNotEmpty check sends empty text as a text
        // event instead.
        if (text.isNotEmpty() && text.all { it == '\r' || it == '\n' || it == '\b' || it == 0x7f.toChar() || it == '\t' }) {
            for (c in text) {
                val code = when (c) {
                    '\n', '\r' -> 28  // KEY_ENTER
                    '\b' -> 14  // KEY_BACKSPACE
                    0x7f.toChar() -> 111  // KEY_DELETE
                    '\t' -> 15  // KEY_TAB
                    else -> 15
                }
                // Each character is a full press and release, so "\r\n" types two Enters.
                sendKey(code, true)
                sendKey(code, false)
            }
            return
        }
        send(s, Message.obtain(null, BottomDesktopCompositorService.MSG_TEXT).apply {
            data = Bundle().apply { putString("text", text) }
        })
    }

    /** Stops the guest and the compositor. Main thread. With a [generation], only the desktop
     * of that generation is shut down, the guest included; without one, unconditionally. */
    fun stop(context: Context, generation: Int? = null) {
        if (Looper.myLooper() != Looper.getMainLooper()) { main.post { stop(context, generation) }; return }
        synchronized(launchLock) {
            // The launch is cleared only if it still matches this generation, so a newer prepared
            // launch survives.
            if (generation != null && launch?.generation == generation) launch = null
        }
        // A stop aimed at an older generation does not touch the current desktop.
        if (generation != null && owner != generation) return
        owner = -1
        val pid = guestPid
        guestPid = -1
        // Invalidates the exit callback of the stopped guest, which answers on main after this stop.
        guestGeneration++
        if (pid > 1) SessionService.stopTerminalProcess(context, pid)
        // Sent before unbinding, while the messenger is still set.
        service?.let { send(it, Message.obtain(null, BottomDesktopCompositorService.MSG_STOP)) }
        // Unbinds through the application context, the same context bind() used.
        binding?.let { try { context.applicationContext.unbindService(it) } catch (_: Throwable) {} }
        binding = null
        service = null
        pendingAttach = null
        imeWatcher?.stopWatching()
        imeWatcher = null
        setState(State.OFF)
    }

    private var appContext: Context? = null

    private fun bind(context: Context) {
        if (binding != null) return
        val connection = object : ServiceConnection {
            override fun onServiceConnected(name: ComponentName, binder: IBinder?) {
                // Callbacks from a binding that stop() has since dropped are ignored.
                if (binding !== this || binder == null) return
                val messenger = Messenger(binder)
                service = messenger
                pendingAttach?.let { send(messenger, it) }
                pendingAttach = null
            }

            override fun onServiceDisconnected(name: ComponentName) {
                // The process hosting the compositor died: stop the guest and fail.
                if (binding !== this) return
                Log.w(TAG, "the desktop's compositor process died")
                service = null
                binding = null
                // Unbinding stops the system from reconnecting this connection when the service
                // restarts. A later attach binds afresh.
                try { context.unbindService(this) } catch (_: Throwable) {}
                val pid = guestPid
                guestPid = -1
                guestGeneration++
                if (pid > 1) SessionService.stopTerminalProcess(context, pid)
                imeWatcher?.stopWatching()
                imeWatcher = null
                owner = -1
                setState(State.FAILED)
            }
        }
        // Set before bindService, so the connection's identity checks pass for callbacks that
        // arrive during or after the call.
        binding = connection
        val ok = try {
            context.bindService(
                Intent(context, BottomDesktopCompositorService::class.java),
                connection,
                Context.BIND_AUTO_CREATE or Context.BIND_IMPORTANT,
            )
        } catch (_: Throwable) {
            false
        }
        if (!ok) {
            Log.e(TAG, "could not bind the desktop's compositor")
            // Clearing the binding lets a later attach try binding again.
            binding = null
            setState(State.FAILED)
        }
    }

    private fun send(target: Messenger, msg: Message) {
        try {
            target.send(msg)
        } catch (t: Throwable) {
            Log.w(TAG, "compositor message ${msg.what} not delivered", t)
        }
    }

    // -- guest process ----------------------------------------------

    /** Everything the guest process needs, captured when the session starts -- read by
     *  [startGuest] on the main thread and by the launch thread, never modified. */
    private class Launch(
        val guest: List<String>,
        val binds: List<String>,
        val sessionRoot: File,
        val hostEnvironment: Array<String>,
        val root: File,
        val sessionDir: File,
        val generation: Int,
        /** Measured once at capture. */
        val installed: Boolean,
        val nativeUserland: Boolean,
        val sharedStorage: File?,
    )

    /** Written by [prepare] under [launchLock], read on the main thread (availability, start). */
    @Volatile private var launch: Launch? = null
    private val launchLock = Any()

    /**
     * Captures everything the guest process needs. The [stillCurrent] check runs under the
     * lock, so a stale session's values are not stored.
     */
    fun prepare(
        guest: List<String>,
        binds: List<String>,
        sessionRoot: File,
        hostEnvironment: Array<String>,
        root: File,
        sessionDir: File,
        generation: Int,
        nativeUserland: Boolean,
        sharedStorage: File?,
        stillCurrent: () -> Boolean,
    ) {
        // The lists and the array are copied, so later changes by the caller don't reach the
        // launch. The install check runs outside the lock.
        val captured = Launch(
            ArrayList(guest), ArrayList(binds), sessionRoot,
            hostEnvironment.copyOf(), root, sessionDir, generation,
            DesktopCatalog.desktopInstalled(root),
            nativeUserland, sharedStorage,
        )
        // stillCurrent and the store happen under one lock, so a session ending in between cannot
        // leave its values stored.
        synchronized(launchLock) { if (stillCurrent()) launch = captured }
    }

    /** Guest generation behind [guestPid]: a late exit must not clear a newer guest's pid. */
    private var guestGeneration = 0

    /** Main thread only, from the ready reply. */
    private fun startGuest() {
        val context = appContext ?: return
        val runningLaunch = launch
        // A launch from another generation than the attachment's is treated as a failure.
        if (runningLaunch == null || !SessionState.running || runningLaunch.generation != owner) {
            setState(State.FAILED); return
        }
        if (SessionState.suspended || SessionState.suspending) {
            setState(State.OFF); return
        }
        val generation = ++guestGeneration
        guestPid = 0  // claims the slot, so another ready reply does not start a second guest
        val (width, height) = outputSize
        service?.let { send(it, Message.obtain(null, BottomDesktopCompositorService.MSG_NEW_GUEST)) }
        Thread({
            // Checked again at launch time, since the package may have changed since capture.
            if (!DesktopCatalog.desktopInstalled(runningLaunch.root)) {
                Log.e(TAG, "the desktop package is not installed")
                main.post {
                    // A stop or relaunch since this thread began leaves the newer guest's state
                    // alone.
                    if (generation != guestGeneration) return@post
                    guestPid = -1
                    setState(State.FAILED)
                }
                return@Thread
            }
            val debugDir = File(runningLaunch.sessionDir, "bottom-desktop").apply { mkdirs() }
            val runtime = runtimeDir(context).apply { mkdirs() }
            val imeDir = File(runningLaunch.sessionRoot, "bottom-desktop-ime")
            // Before the guest can exist, so no early report is missed.
            main.post { if (generation == guestGeneration) watchIme(imeDir) }
            val binds = LinuxRuntime.binds(context, runningLaunch.sessionRoot, runtime, runningLaunch.sharedStorage, runningLaunch.binds)
            val guestArgv = ArrayList<String>(runningLaunch.guest).apply {
                add("DD_WIDTH=$width")
                add("DD_HEIGHT=$height")
                add("DD_DEBUG_DIR=${debugDir.path}")
                add("DD_TOP_SESSION=${SessionState.mode}")
                add("DD_IME_DIR=${imeDir.path}")
                add(SCRIPT)
            }
            val argv = if (runningLaunch.nativeUserland)
                NativeGuest.command(runningLaunch.root, guestArgv.first(), guestArgv.drop(1))
            else LinuxRuntime.commandWithBinds(context, runningLaunch.root, binds, guestArgv)
            val env = if (runningLaunch.nativeUserland) {
                // The last LSE_EMU= entry wins.
                val emulator = runningLaunch.guest.lastOrNull { it.startsWith("LSE_EMU=") }
                    ?.substringAfter('=')
                NativeGuest.sessionEnvironment(runningLaunch.root, binds, guestArgv.first(), SessionPrefs.guestHostname(context), emulator)
                    .map { (name, value) -> "$name=$value" }.toTypedArray()
            } else runningLaunch.hostEnvironment
            // Backslashes are escaped before spaces, so a space's escape is not doubled. For
            // example, a\ b becomes a\\\ b.
            val pid = HostProcess.start(
                argv.joinToString(" ") { it.replace("\\", "\\\\").replace(" ", "\\ ") },
                env, runningLaunch.root,
                { exitStatus ->
                    main.post {
                        // Stale generation: this guest was already replaced by a stop/relaunch.
                        if (generation != guestGeneration) return@post
                        Log.i(TAG, "the desktop ended (${exitStatus})")
                        // Reports the pid before it is cleared below.
                        SessionService.terminalProcessExited(context, guestPid)
                        guestPid = -1
                        guestGeneration++
                        // An exit after running, or a clean exit, is a normal end, not a failure.
                        setState(if (state == State.RUNNING || exitStatus == 0) State.ENDED else State.FAILED)
                    }
                },
                null,
                File(debugDir, "proot.log"),
            )
            main.post {
                // The guest was stopped or its launch replaced while starting, so the process just
                // started is killed. guestPid is reset only if no newer guest has claimed it.
                if (generation != guestGeneration || launch !== runningLaunch) {
                    if (pid > 1) SessionService.stopTerminalProcess(context, pid)
                    if (generation == guestGeneration) guestPid = -1
                    return@post
                }
                // A pid of 0 or 1 counts as a failed start. The stop paths likewise never signal
                // pid 1 or lower.
                if (pid <= 1) {
                    guestPid = -1
                    Log.e(TAG, "the desktop's guest did not start")
                    setState(State.FAILED)
                    return@post
                }
                // A suspension may have raced the blocking host launch.
                if (SessionState.suspended || SessionState.suspending) {
                    SessionService.stopTerminalProcess(context, pid)
                    guestPid = -1
                    guestGeneration++
                    setState(State.OFF)
                    return@post
                }
                // guestPid gets a real pid only here, on the main thread, after every stale check
                // has passed.
                guestPid = pid
                SessionService.registerTerminalProcess(context, pid)
                Log.i(TAG, "desktop guest pid $pid at ${width}x$height")
            }
        }, "bottom-desktop-start").start()
    }

    private fun runtimeDir(context: Context): File =
        File(context.filesDir, ".wayland-rt-bottom")
}

/**
 * The size the desktop renders at for a [width]×[height] surface: the surface itself at full
 * resolution, else scaled down so its short side is [targetShortSide] (never up), both sides even.
 */
internal fun desktopOutputSize(width: Int, height: Int, fullResolution: Boolean, targetShortSide: Float): Pair<Int, Int> {
    if (width <= 0 || height <= 0) return 0 to 0
    val scale = if (fullResolution) 1f else (targetShortSide / minOf(width, height)).coerceAtMost(1f)
    val w = (width * scale).toInt() and 1.inv()
    val h = (height * scale).toInt() and 1.inv()
    return w.coerceAtLeast(2) to h.coerceAtLeast(2)
}
