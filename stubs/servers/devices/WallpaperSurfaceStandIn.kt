// Stand-in for the surface the system's wallpaper manager gives a live wallpaper's engine
// (android.service.wallpaper.WallpaperService.Engine; Robolectric attaches no window to an engine,
// so its holder's Surface is never valid). A Robolectric shadow of WallpaperService.Engine: a test
// lists it in @Config(shadows = [WallpaperSurfaceStandIn::class]) and every engine's holder is
// [holder]: a [width]×[height] surface whose canvases draw into a bitmap. It counts the frames
// posted and keeps the bitmaps drawn onto them.
package stubs.devices

import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.Rect
import android.graphics.RectF
import android.graphics.SurfaceTexture
import android.service.wallpaper.WallpaperService
import android.view.Surface
import android.view.SurfaceHolder
import java.util.Collections
import java.util.concurrent.atomic.AtomicInteger
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements

@Implements(WallpaperService.Engine::class)
class WallpaperSurfaceStandIn {
    @Implementation
    fun getSurfaceHolder(): SurfaceHolder = holder

    companion object {
        const val width = 1080
        const val height = 2400
        val posted = AtomicInteger()
        /** Every bitmap drawn onto a posted frame. */
        val drawn: MutableSet<Bitmap> = Collections.newSetFromMap(java.util.IdentityHashMap())

        private val wallSurface = object : Surface(SurfaceTexture(0)) {
            override fun isValid() = true

            override fun lockHardwareCanvas(): Canvas = object : Canvas(Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888)) {
                override fun drawBitmap(bitmap: Bitmap, src: Rect?, dst: RectF, paint: Paint?) {
                    drawn += bitmap
                    super.drawBitmap(bitmap, src, dst, paint)
                }
            }

            override fun unlockCanvasAndPost(canvas: Canvas) {
                posted.incrementAndGet()
            }
        }

        val holder: SurfaceHolder = object : SurfaceHolder {
            override fun getSurface(): Surface = wallSurface
            override fun getSurfaceFrame() = Rect(0, 0, width, height)
            override fun addCallback(callback: SurfaceHolder.Callback?) = Unit
            override fun removeCallback(callback: SurfaceHolder.Callback?) = Unit
            override fun isCreating() = false
            override fun setType(type: Int) = Unit
            override fun setFixedSize(width: Int, height: Int) = Unit
            override fun setSizeFromLayout() = Unit
            override fun setFormat(format: Int) = Unit
            override fun setKeepScreenOn(screenOn: Boolean) = Unit
            override fun lockCanvas(): Canvas = wallSurface.lockHardwareCanvas()
            override fun lockCanvas(dirty: Rect?): Canvas = wallSurface.lockHardwareCanvas()
            override fun unlockCanvasAndPost(canvas: Canvas) = wallSurface.unlockCanvasAndPost(canvas)
        }
    }
}
