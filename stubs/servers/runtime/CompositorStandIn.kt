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

        private fun present() {
            val callback = WaylandCompositor::class.java.getDeclaredMethod("onFirstFramePresented").apply { isAccessible = true }
            val gameFrame = WaylandCompositor::class.java.getDeclaredMethod("onGameFrame").apply { isAccessible = true }
            while (true) {
                val frame = clientDir?.let { File(it, "wayland-0.frame") }
                if (frame != null && frame.isFile && frame.delete()) {
                    framesPresented++
                    callback.invoke(null)
                    gameFrame.invoke(null)
                }
                Thread.sleep(20)
            }
        }
    }
}
