// Stand-in for the embedded Wayland compositor, the native library libdroiddeckwayland.so behind
// wayland.WaylandCompositor (not rebuilt here; the JVM cannot load it). A Robolectric shadow of
// WaylandCompositor: a test lists it in @Config(shadows = [CompositorStandIn::class]), so the class's
// System.loadLibrary does nothing and these methods answer in place of the natives it records;
// natives not listed here do nothing.
// It "presents" a frame the way the real compositor reports one: once started, whenever a guest
// client writes `wayland-0.frame` into [clientDir] (the guest session stand-in writes it into its
// /run/user/0), it takes the file and calls WaylandCompositor.onFirstFramePresented() on its own
// thread, as the native side calls back.
package stubs.runtime

import android.view.Surface
import com.taldevik.launcher.wayland.WaylandCompositor
import java.io.File
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements

@Implements(WaylandCompositor::class)
class CompositorStandIn {
    companion object {
        /** Where guest clients show up; set by the test (the session's runtime folder, guest /run/user/0). */
        @Volatile @JvmStatic var clientDir: File? = null

        @Volatile @JvmStatic var renderDir: String? = null
        @Volatile @JvmStatic var surface: Surface? = null
        @Volatile @JvmStatic var outputSize: Pair<Int, Int>? = null
        @Volatile @JvmStatic var refreshHz = 0f
        @Volatile @JvmStatic var fpsLimit = 0

        /** Frames presented since the class loaded. */
        @Volatile @JvmStatic var framesPresented = 0

        private var presenter: Thread? = null

        // Cardboard, frame generation, screen effects and upscaler: what the session last set.
        @Volatile @JvmStatic var cardboard: Boolean? = null
        @Volatile @JvmStatic var cardboardPose: FloatArray? = null
        @Volatile @JvmStatic var frameGenEngine: Int? = null
        /** armed, multiplier, target fps. */
        @Volatile @JvmStatic var frameGenArmed: Triple<Boolean, Int, Int>? = null
        /** toon, crt, ntsc, hdr. */
        @Volatile @JvmStatic var screenEffects: List<Boolean>? = null
        @Volatile @JvmStatic var upscaler: Int? = null

        @JvmStatic @Implementation
        fun nativeSetCardboard(
            enabled: Boolean, mode: Int, v1: Float, v2: Float, v3: Float, v4: Float, v5: Float, v6: Float, v7: Float,
            v8: Float, flag: Boolean, scale: Float,
        ) {
            cardboard = enabled
        }

        /** The XR frame loop's handshake (QuestXrActivity): its surface is there at once. */
        @JvmStatic @Implementation
        fun nativeWaitSurface(timeoutMs: Int): Boolean = true

        @JvmStatic @Implementation
        fun nativeSetCardboardPose(pose: FloatArray, valid: Boolean) {
            if (valid) cardboardPose = pose.copyOf()
        }

        @JvmStatic @Implementation
        fun nativeSetFrameGenEngine(engine: Int) {
            frameGenEngine = engine
        }

        @JvmStatic @Implementation
        fun nativeSetFrameGenArmed(armed: Boolean, multiplier: Int, target: Int) {
            frameGenArmed = Triple(armed, multiplier, target)
        }

        @JvmStatic @Implementation
        fun nativeSetScreenEffects(aa: Float, v2: Float, v3: Float, v4: Float, toon: Boolean, crt: Boolean, ntsc: Boolean, hdr: Boolean) {
            screenEffects = listOf(toon, crt, ntsc, hdr)
        }

        @JvmStatic @Implementation
        fun nativeSetUpscaler(kind: Int) {
            upscaler = kind
        }

        @JvmStatic @Implementation
        fun nativeStart(xdgRuntimeDir: String) {
            renderDir = xdgRuntimeDir
            File(xdgRuntimeDir).mkdirs()
            synchronized(this) {
                if (presenter != null) return
                presenter = Thread({ present() }, "compositor-stand-in").apply { isDaemon = true; start() }
            }
        }

        @JvmStatic @Implementation
        fun nativeSetSurface(surface: Surface?) {
            this.surface = surface
        }

        @JvmStatic @Implementation
        fun nativeSetOutputSize(width: Int, height: Int) {
            outputSize = width to height
        }

        @JvmStatic @Implementation
        fun nativeSetOutputRefreshRate(rate: Float) {
            refreshHz = rate
        }

        @JvmStatic @Implementation
        fun nativeSetFpsLimit(fps: Int) {
            fpsLimit = fps
        }

        // Input the session sends the guest, recorded in order as "name arg arg ...":
        // keys, pointer, buttons, scene input, touch, pen, zoom, scale mode, text commit, clipboard.
        @JvmStatic val input: MutableList<String> = java.util.concurrent.CopyOnWriteArrayList()

        private fun record(vararg call: Any) { input.add(call.joinToString(" ")) }

        @JvmStatic @Implementation fun nativeSendKey(keycode: Int, state: Int) = record("key", keycode, state)
        @JvmStatic @Implementation fun nativeSendKeyOrdered(keycode: Int, state: Int) = record("key", keycode, state)
        @JvmStatic @Implementation fun nativeSendButton(button: Int, down: Boolean) = record("button", button, down)
        @JvmStatic @Implementation fun nativeSendPointer(type: Int, x: Int, y: Int) = record("pointer", type, x, y)
        @JvmStatic @Implementation fun nativeSendSceneInput(type: Int, x: Int, y: Int) = record("scene", type, x, y)
        @JvmStatic @Implementation fun nativeSendTouch(action: Int, id: Int, x: Int, y: Int) = record("touch", action, id, x, y)
        @JvmStatic @Implementation fun nativeSendPen(x: Int, y: Int, pressure: Int) = record("pen", x, y, pressure)
        @JvmStatic @Implementation fun nativeSetZoom(zoom: Float) = record("zoom", zoom)
        @JvmStatic @Implementation fun nativeSetScaleMode(mode: Int, value: Int) = record("scale", mode, value)
        @JvmStatic @Implementation fun nativeTextInputCommit(text: ByteArray) = record("commit", String(text))
        @JvmStatic @Implementation fun nativeSetClipboardText(text: ByteArray) = record("clipboard", String(text))
        @JvmStatic @Implementation fun nativeSelectGameField(copy: Boolean) = record("select", copy)

        /** Fires the compositor's listeners as its native side does: pointer lock, refused text, guest clipboard. */
        @JvmStatic fun firePointerLock(active: Boolean, x: Int = 0, y: Int = 0) =
            fire("onPointerLock", arrayOf(Boolean::class.java, Int::class.java, Int::class.java), active, x, y)

        @JvmStatic fun fireTextFallback(text: String, token: Int) =
            fire("onTextInputFallback", arrayOf(ByteArray::class.java, Int::class.java), text.toByteArray(), token) as Boolean

        @JvmStatic fun fireClipboard(text: String) =
            fire("onClipboardText", arrayOf(ByteArray::class.java), text.toByteArray())

        private fun fire(name: String, types: Array<Class<*>>, vararg args: Any): Any? =
            WaylandCompositor::class.java.getDeclaredMethod(name, *types).apply { isAccessible = true }.invoke(null, *args)

        private fun present() {
            val callback = WaylandCompositor::class.java.getDeclaredMethod("onFirstFramePresented").apply { isAccessible = true }
            val gameFrame = WaylandCompositor::class.java.getDeclaredMethod("onGameFrame").apply { isAccessible = true }
            while (true) {
                // The compositor started once per process keeps the runtime folder of the first
                // test's app; each test's app has its own, the guest's /run/user/0. Between tests
                // there is no app: the loop goes on.
                runCatching {
                    @Suppress("DEPRECATION")
                    val runtime = org.robolectric.RuntimeEnvironment.application?.let { File(it.filesDir, ".wayland-rt") }
                    val frame = listOfNotNull(clientDir, runtime).map { File(it, "wayland-0.frame") }.firstOrNull { it.isFile }
                    if (frame != null && frame.delete()) {
                        framesPresented++
                        callback.invoke(null)
                        gameFrame.invoke(null)
                    }
                }
                Thread.sleep(20)
            }
        }
    }
}
