/*
 * Tests that SteamWallService's live wallpaper draws the guest Steam library's covers. It writes
 * two blank 600×900 JPEG covers under SessionPrefs.activeSteamRoot, creates the service's engine
 * and drives it through creation, visibility and sizing. It then pumps the main looper until
 * WallpaperSurfaceStandIn has counted at least three posted frames and two drawn bitmaps, or ten
 * seconds pass. The shadow in @Config gives the engine WallpaperSurfaceStandIn.holder as its
 * surface.
 */
package com.taldevik.launcher.wallpaper

import android.app.Application
import android.graphics.Bitmap
import android.os.Looper
import androidx.test.core.app.ApplicationProvider
import com.taldevik.launcher.session.SessionPrefs
import java.io.File
import java.time.Duration
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import stubs.devices.WallpaperSurfaceStandIn

/** The live wallpaper on a stand-in wallpaper surface, drawing the guest Steam library's covers. */
@RunWith(RobolectricTestRunner::class)
@Config(shadows = [WallpaperSurfaceStandIn::class])
class SteamWallServiceTest {
    private val app: Application = ApplicationProvider.getApplicationContext()

    @Test
    fun theWallpaperDrawsFramesFromTwoCovers() {
        val cache = File(SessionPrefs.activeSteamRoot(app), "appcache/librarycache").apply { mkdirs() }
        for (id in listOf(620, 400)) {
            File(cache, "${id}_library_600x900.jpg").outputStream().use {
                // A blank ARGB bitmap compressed at quality 90 gives each file the cache's cover
                // name and size.
                Bitmap.createBitmap(600, 900, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, it)
            }
        }
        val engine = Robolectric.setupService(SteamWallService::class.java).onCreateEngine()
        val holder = WallpaperSurfaceStandIn.holder
        // The calls follow the engine lifecycle order: created, surface created, visible, then
        // sized to the holder's width and height.
        engine.onCreate(holder)
        engine.onSurfaceCreated(holder)
        engine.onVisibilityChanged(true)
        engine.onSurfaceChanged(holder, 0, WallpaperSurfaceStandIn.width, WallpaperSurfaceStandIn.height)
        val until = System.currentTimeMillis() + 10_000
        while ((WallpaperSurfaceStandIn.posted.get() < 3 || WallpaperSurfaceStandIn.drawn.size < 2) &&
            System.currentTimeMillis() < until) {
            // idleFor moves the looper clock 40 ms so delayed frame posts run; the 20 ms sleep
            // gives other threads real time.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(40))
            Thread.sleep(20)
        }
        // drawn is an identity set, so this asserts that exactly two distinct bitmap objects were
        // drawn.
        assertEquals(2, WallpaperSurfaceStandIn.drawn.size)
        // check throws IllegalStateException with the frame count when fewer than three frames
        // were posted.
        check(WallpaperSurfaceStandIn.posted.get() >= 3) { "frames posted: ${WallpaperSurfaceStandIn.posted.get()}" }
        engine.onDestroy()
    }
}
