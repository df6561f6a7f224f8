// Stand-in for the window system's surfaces behind android.view.SurfaceView (Robolectric's own
// shadow hands out no Surface, no frame and never calls the holder's callbacks). A Robolectric
// shadow of SurfaceView: a test lists it in @Config(shadows = [SurfaceStandIn::class]). The holder
// gives a Surface on a SurfaceTexture and the view's size as its frame; once the view is attached
// to its window, it reports surfaceCreated and surfaceChanged to its callbacks, as the system does
// after the window's first layout.
package stubs.runtime

import android.graphics.PixelFormat
import android.graphics.Rect
import android.graphics.SurfaceTexture
import android.view.Surface
import android.view.SurfaceHolder
import android.view.SurfaceView
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowSurfaceView

@Implements(SurfaceView::class)
class SurfaceStandIn : ShadowSurfaceView() {
    private val holder = object : FakeSurfaceHolder() {
        var made: Surface? = null
        override fun getSurface(): Surface? = made
        override fun getSurfaceFrame() = Rect(0, 0, realView.width, realView.height)
    }

    @Implementation
    override fun getHolder(): SurfaceHolder = holder

    override fun getFakeSurfaceHolder(): FakeSurfaceHolder = holder

    @Implementation
    override fun onAttachedToWindow() {
        realView.post {
            if (holder.made != null) return@post
            holder.made = Surface(SurfaceTexture(0))
            holder.callbacks.toList().forEach { it.surfaceCreated(holder) }
            holder.emitSurfaceChanged(PixelFormat.RGBA_8888, realView.width, realView.height)
        }
    }
}
