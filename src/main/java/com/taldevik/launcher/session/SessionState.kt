package com.taldevik.launcher.session

import android.content.Intent
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import com.taldevik.launcher.core.Downloader
import com.taldevik.launcher.input.PadBridge
import com.taldevik.launcher.input.SecondScreenMode
import java.io.File

/**
 * Process-wide state of the game session. The service writes it while the session starts, runs and
 * stops; activities and the UI read it. Fields that Compose screens read are snapshot state, so the
 * screens redraw when the service changes them.
 */
object SessionState {
    /** "steam", "run" (a single program) or "lxqt" (the desktop). */
    var mode by mutableStateOf("steam")

    /** True from the guest start until the session has ended. */
    var running by mutableStateOf(false)

    /** The guest is frozen (paused) while the session keeps running. */
    var suspended by mutableStateOf(false)

    /** True while a suspend is in progress. */
    var suspending by mutableStateOf(false)

    /** Identifies the current session record; null before the first session. */
    @Volatile var sessionId: String? = null

    var phase by mutableStateOf(SessionPhase.IDLE)

    /** The compositor output size in pixels. */
    var outputSize by mutableStateOf(1920 to 1080)
    var upscaleRatio by mutableStateOf(1f)
    var refreshHz by mutableStateOf(60f)
    var fpsLimit by mutableIntStateOf(0)
    var gameZoom by mutableStateOf(1f)

    /** Output follows the panel, scaled by [followScale]. */
    var followScreen by mutableStateOf(false)
    var followScale by mutableStateOf(1f)

    /** Follow scales for landscape (first) and portrait (second); null turns following off. */
    var followScales: Pair<Float?, Float?> = null to null

    var steamVr by mutableStateOf(false)

    /** A Steam Deck style pad is connected to the session. */
    private var deckPadState by mutableStateOf(false)
    var deckPad: Boolean
        get() = deckPadState
        set(value) {
            val changed = deckPadState != value
            deckPadState = value
            if (changed) deckPadListener?.invoke()
        }
    @Volatile var deckPadListener: (() -> Unit)? = null

    /** Set when the user asked to stop; pending installs and starts give up. */
    @Volatile var stopRequested = false

    /** Which component is being installed before the start ("runtime", "package", ...); null when none. */
    var installing by mutableStateOf<String?>(null)

    /** Cancels the running install download. */
    @Volatile var installCancellation: Downloader.Cancellation? = null

    var program: String? = null
    var programArgs: List<String> = emptyList()
    var gameId: String? = null
    var steamUi: String? = null
    var steamUrl: String? = null

    var bottomMenu by mutableStateOf(false)
    var gameOnBottom by mutableStateOf(false)
    var secondScreenAutoOpened = false
    var secondScreenAutomatic = false
    var secondScreenProvisional = false
    var secondScreenDisplay: Int? = null
    var secondScreenMode by mutableStateOf(SecondScreenMode.NONE)
    @Volatile var activityDisplayId = 0

    /** The session was paused by the user rather than by the suspend policy. */
    var manualPause by mutableStateOf(false)
    var resumeRequested by mutableStateOf(false)
    var resuming by mutableStateOf(false)
    var resumeFailed by mutableStateOf(false)
    var resumeFailures by mutableIntStateOf(0)

    /** The compositor has shown the first frame of this session. */
    var firstFrameSeen by mutableStateOf(false)

    /** "x86_64" or "arm64", as the Steam client of this session runs. */
    @Volatile var steamClientArch: String? = null
    @Volatile var steamLibraryMounts: Map<String, File> = emptyMap()

    var hdr by mutableStateOf(false)
    var hdrCapable by mutableStateOf(false)
    var hdrDisplay by mutableStateOf(false)
    var pipActive by mutableStateOf(false)

    var micAvailable by mutableStateOf(false)
    var micEnabled by mutableStateOf(false)

    @Volatile var logFile: File? = null
    @Volatile var logDirectory: File? = null
    @Volatile var guestPid = 0
    @Volatile var failureCode: String? = null
    @Volatile var failureMessage: String? = null

    @Volatile var padBridge: PadBridge? = null

    /** Told the guest's exit status when the session ends. */
    @Volatile var endListener: ((Int) -> Unit)? = null

    /** Held while a session starts, so files the start reads are not moved underneath it. */
    val startLock = Any()

    /** Started in place of the end screen once the session has stopped. */
    @Volatile var relaunch: Intent? = null

    fun queueRelaunch(intent: Intent) {
        relaunch = intent
    }

    fun takeRelaunch(): Intent? = relaunch.also { relaunch = null }
}
