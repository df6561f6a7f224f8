package com.taldevik.launcher

import android.graphics.Bitmap
import android.graphics.Rect
import android.graphics.RectF
import android.hardware.display.DisplayManager
import android.os.Handler
import android.os.Looper
import android.view.Display
import android.view.PixelCopy
import android.view.SurfaceHolder
import android.view.SurfaceView
import androidx.activity.ComponentActivity
import androidx.compose.runtime.Composable
import com.taldevik.launcher.glasses.GlassesScreen
import com.taldevik.launcher.hud.TaldeVikHudHost
import com.taldevik.launcher.input.DualScreen
import com.taldevik.launcher.input.InputRole
import com.taldevik.launcher.input.PadBridge
import com.taldevik.launcher.input.SecondScreenDisplays
import com.taldevik.launcher.input.SecondScreenMode
import com.taldevik.launcher.session.BottomDesktop
import com.taldevik.launcher.session.BottomScreenshots
import com.taldevik.launcher.session.SessionPrefs
import com.taldevik.launcher.session.SessionState
import com.taldevik.launcher.session.xr.XrMenuHost
import com.taldevik.launcher.ui.AgentPetHost
import com.taldevik.launcher.ui.BottomGameScreen
import com.taldevik.launcher.ui.BottomPage
import com.taldevik.launcher.ui.BottomPageActions
import com.taldevik.launcher.ui.TaldeVikTheme
import com.taldevik.launcher.ui.ScreenPicker
import com.taldevik.launcher.ui.SecondScreenPresentation
import com.taldevik.launcher.ui.secondScreenModes
import com.taldevik.launcher.ui.sessionBottomPages
import com.taldevik.launcher.wayland.CompositorHost

class SessionActivity : ComponentActivity(), SurfaceHolder.Callback, AgentPetHost, XrMenuHost {

    private lateinit var displayManager: DisplayManager
    internal lateinit var surfaceView: SurfaceView
    internal lateinit var hud: TaldeVikHudHost
    internal var padBridge: PadBridge? = null
    internal var secondScreenPresentation: SecondScreenPresentation? = null
    private var started = false
    private var gamePanelPending = false
    private var gamePanelApplied = false
    private var typingReturnMode: SecondScreenMode? = null
    private val inputWindowDisplays = mutableListOf<Int>()

    internal fun pickSecondScreenMode(mode: SecondScreenMode) {
        typingReturnMode = null
        automaticPanel = false
        SessionState.bottomMenu = false
        // NONE is never saved, so turning the second screen off does not overwrite the stored
        // panel.
        if (mode != SecondScreenMode.NONE) {
            SessionPrefs.setSecondScreenPanel(this, desktopSession, mode.id)
            bottomGameKey()?.let { game -> SessionPrefs.setGameSecondScreenPanel(this, game, mode.id) }
            // This is true only when a per-game panel was just saved.
            gamePanelApplied = bottomGameKey() != null
        }
        selectSecondScreenMode(mode)
    }

    internal fun restoreGamePanel(game: String?) {
        if (secondScreenMode == SecondScreenMode.NONE || pipUi) return
        // A restore requested during typing or while the menu is on the bottom screen is only
        // marked pending.
        if (typingReturnMode != null || menuShownOnBottom()) {
            gamePanelPending = true
            return
        }
        gamePanelPending = false
        // The saved panel is looked up only when game is non-null, and it is keyed by
        // bottomGameKey rather than by game.
        val saved = game?.let { bottomGameKey() }?.let { SessionPrefs.gameSecondScreenPanel(this, it) }
        val mode =
            if (saved != null) SecondScreenMode.opening(
                saved,
                SessionState.deckPad,
                bottomPages().isNotEmpty(),
                BottomDesktop.available(),
                SessionState.mode == "steam"
            )
            else if (gamePanelApplied) openingPanel()
            else return
        gamePanelApplied = saved != null
        // MENU is never restored automatically, and the current mode is not reselected.
        if (mode == SecondScreenMode.MENU || mode == secondScreenMode) return
        selectSecondScreenMode(mode)
    }

    internal fun bottomScreenPicker(mode: SecondScreenMode): ScreenPicker = ScreenPicker(
        secondScreenModes(
            false,
            SessionState.deckPad,
            bottomPages().isNotEmpty(),
            BottomDesktop.available()
        ),
        mode,
        ::pickSecondScreenMode,
        ::requestBottomScreenPermissions
    )

    private var bottomGame: BottomGameScreen? = null
    internal val uiHandler = Handler(Looper.getMainLooper())
    private var glassesScreen: GlassesScreen? = null

    private fun secondScreenPresentation(target: Display): SecondScreenPresentation = SecondScreenPresentation(
        this,
        target,
        ::gameSource,
        ::bottomPages,
        ::bottomActions,
        padBridge,
        ::tapSteamButton,
        { drawerOpen = true },
        @Composable { TaldeVikTheme { AgentPetView(this@SessionActivity) } },
        if (bottomPages().isNotEmpty()) {
            @Composable { TaldeVikTheme { BottomPagesPanel(this@SessionActivity.bottomPages()) } }
        } else null,
        if (bottomSwapAvailable) {
            { putGameOnBottom(true) }
        } else null,
        {
            if (drawerPinned) {
                drawerPinned = false
                drawerOpenState = true
                updateKeyboardRoute()
            }
        },
        ::bottomPanel,
        ::pickSecondScreenMode,
        ::bottomScreenPicker,
    )

    internal fun bottomPages(): List<BottomPage> =
        sessionBottomPages(bottomActions())

    internal fun bottomPanel(mode: SecondScreenMode): (@Composable () -> Unit)? =
        if (mode.sessionPanel) @Composable { bottomPanelContent(mode, this@SessionActivity) } else null

    internal fun bottomActions(): BottomPageActions = BottomPageActions(
        ::openBottomDesktop,
        { if (::hud.isInitialized) hud.liveFps else null },
        { gestureGame },
        ::onGestureMatch,
        ::copyGameRegion,
        {
            // Falls back to 16:9 when there is no source or its size is zero. For example, a
            // 2560x1440 source gives about 1.78.
            gameSource()?.takeIf { it.width > 0 && it.height > 0 }
                ?.let { it.width.toFloat() / it.height }
                ?: (16f / 9f)
        },
        ::captureScreenshot,
        ::onGestureProgress,
    )

    internal fun captureScreenshot(onDone: (Boolean) -> Unit) = copyGameFrame { bitmap ->
        if (bitmap == null) onDone(false)
        else Thread {
            // Saving runs off the main thread. The bitmap is recycled after saving, and the result
            // is delivered back on the UI thread.
            val saved = BottomScreenshots.save(applicationContext, bitmap)
            bitmap.recycle()
            runOnUiThread { onDone(saved) }
        }.start()
    }

    private fun copyGameFrame(onFrame: (Bitmap?) -> Unit) {
        val source = when {
            // This uses the same source order as gameSource: glasses first, then the bottom
            // screen, then the main surface.
            glassesOutputActive -> glassesScreen?.surfaceView
            bottomOutputActive -> bottomGame?.surfaceView
            else -> if (::surfaceView.isInitialized) surfaceView else null
        }
        val w = source?.width ?: 0
        val h = source?.height ?: 0
        val sourceSurface = source?.holder?.surface
        if (source == null || w <= 0 || h <= 0 || sourceSurface == null || !sourceSurface.isValid) {
            return onFrame(null)
        }
        val bitmap =
            try {
                Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888)
            } catch (_: OutOfMemoryError) {
                return onFrame(null)
            }
        withPictureFrame { done ->
            try {
                PixelCopy.request(source, bitmap, { result ->
                    done()
                    // On success the caller owns the bitmap and must recycle it. On failure it is
                    // recycled here, before null is passed on.
                    if (result == PixelCopy.SUCCESS) onFrame(bitmap) else { bitmap.recycle(); onFrame(null) }
                }, uiHandler)
            } catch (_: IllegalArgumentException) {
                done()
                bitmap.recycle()
                onFrame(null)
            }
        }
    }

    private fun gameSource(): SurfaceView? =
        if (glassesOutputActive) glassesScreen?.surfaceView
        else if (bottomOutputActive) bottomGame?.surfaceView
        else if (::surfaceView.isInitialized) surfaceView
        else null

    internal fun copyGameRegion(
        region: RectF?,
        outWidth: Int,
        outHeight: Int,
        onFrame: (Bitmap?) -> Unit
    ) {
        val source = gameSource()
        val w = source?.width ?: 0
        val h = source?.height ?: 0
        val sourceSurface = source?.holder?.surface
        if (source == null || w <= 0 || h <= 0 || outWidth <= 0 || outHeight <= 0 ||
            sourceSurface == null || !sourceSurface.isValid
        ) {
            return onFrame(null)
        }
        // The region is in fractions of the source size, and null means the whole frame. For
        // example, (0.25, 0, 0.75, 0.5) on a 1920x1080 surface gives Rect(480, 0, 1440, 540).
        val r = region ?: RectF(0f, 0f, 1f, 1f)
        val src = Rect(
            (r.left * w).toInt(), (r.top * h).toInt(),
            (r.right * w).toInt(), (r.bottom * h).toInt()
        )
        // Converting to Int truncates, so a very thin region can end up with zero width or height.
        // For example, a width of 0.0004 × 1920 becomes 0.
        if (src.width() <= 0 || src.height() <= 0) return onFrame(null)
        val bitmap =
            try {
                Bitmap.createBitmap(outWidth, outHeight, Bitmap.Config.ARGB_8888)
            } catch (_: OutOfMemoryError) {
                return onFrame(null)
            }
        withPictureFrame { done ->
            try {
                // PixelCopy scales the src rectangle into the outWidth x outHeight bitmap.
                PixelCopy.request(source, src, bitmap, { result ->
                    done()
                    if (result == PixelCopy.SUCCESS) onFrame(bitmap) else { bitmap.recycle(); onFrame(null) }
                }, uiHandler)
            } catch (_: IllegalArgumentException) {
                done()
                bitmap.recycle()
                onFrame(null)
            }
        }
    }

    /**
     * Runs the copy while the compositor holds the current picture; the hold is released once,
     * when the copy reports that it is done.
     */
    private fun withPictureFrame(copy: (done: () -> Unit) -> Unit) {
        if (!CompositorHost.holdPicture()) {
            // When no hold was taken there is nothing to release, so the copy gets a done callback
            // that does nothing.
            copy {}
            return
        }
        // The copy starts 50 ms after the hold is taken, and runs on the main thread through
        // uiHandler.
        uiHandler.postDelayed({
            var done = false
            copy {
                // Both the PixelCopy callback and the IllegalArgumentException path call done, so
                // this flag keeps the release to a single call.
                if (!done) CompositorHost.releasePicture()
                done = true
            }
        }, 50)
    }

    internal fun tapSteamButton() {
        if (SessionState.mode == "steam") padBridge?.triggerSteamMenu()
    }

    fun inputEditorDisplay(role: InputRole): Display? =
        if (role == InputRole.PRIMARY) {
            bottomGame?.display ?: window.decorView.display
        } else {
            if (bottomGame != null) {
                window.decorView.display
            } else {
                SecondScreenDisplays.editorCandidates(
                    selectedSecondScreenDisplay,
                    secondScreenDisplays.map { it.id },
                    DualScreen::canHostEditor
                )
                    .firstNotNullOfOrNull { displayId -> displayManager.getDisplay(displayId) }
            }
        }

    // Tracks the displays that have an open input window; once none is left on the closed one,
    // the second screen is shown again if a mode is selected and it is not showing.
    fun inputWindowShown(displayId: Int) {
        inputWindowDisplays.add(displayId)
    }

    fun inputWindowClosed(displayId: Int) {
        // The list can hold the same id more than once, and remove drops only one entry. The
        // screen therefore returns only after every window on that display has closed.
        inputWindowDisplays.remove(displayId)
        if (started && displayId !in inputWindowDisplays &&
            secondScreenMode != SecondScreenMode.NONE && secondScreenPresentation == null
        ) {
            showSecondScreen(secondScreenMode)
        }
    }

}
