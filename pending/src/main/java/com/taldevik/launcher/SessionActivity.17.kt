package com.taldevik.launcher

import android.content.Intent
import android.os.Handler
import android.os.Looper
import android.text.BidiFormatter
import android.text.TextDirectionHeuristics
import android.util.Log
import android.view.KeyEvent
import android.view.SurfaceHolder
import androidx.activity.ComponentActivity
import androidx.compose.ui.platform.ComposeView
import com.taldevik.launcher.frontend.Library
import com.taldevik.launcher.gpu.GpuInfo
import com.taldevik.launcher.input.AirTriggerInput
import com.taldevik.launcher.input.BackQamInput
import com.taldevik.launcher.input.GuestKeys
import com.taldevik.launcher.input.HomeButtonShortcuts
import com.taldevik.launcher.input.InputMotion
import com.taldevik.launcher.input.JoyConVr
import com.taldevik.launcher.input.PadBridge
import com.taldevik.launcher.input.PhysicalInputBindings
import com.taldevik.launcher.runtime.RuntimeHealth
import com.taldevik.launcher.session.LoadingState
import com.taldevik.launcher.session.SessionLaunchFailure
import com.taldevik.launcher.session.SessionState
import com.taldevik.launcher.session.SteamClientSetupFailure
import com.taldevik.launcher.session.xr.XrMenuHost
import com.taldevik.launcher.ui.AgentPetHost
import com.taldevik.launcher.wayland.WaylandCompositor
import java.io.File
import java.io.RandomAccessFile

class SessionActivity : ComponentActivity(), SurfaceHolder.Callback, XrMenuHost, AgentPetHost {
    companion object {
        const val EXTRA_REPAIR_RUNTIME = "repairRuntime"
    }

    private val uiHandler = Handler(Looper.getMainLooper())
    private var padBridge: PadBridge? = null
    private var physicalInputBindings: PhysicalInputBindings? = null
    private var airTriggerInput: AirTriggerInput? = null
    private lateinit var loading: LoadingState
    private val backQamInput = BackQamInput()
    private var joyConVr: JoyConVr? = null
    private val inputMotion = InputMotion(this)
    private lateinit var sessionOverlay: ComposeView
    // Set before the activity finishes itself to relaunch.
    private var closeAtOnce = false

    private class EndHint(
        val text: String,
        /** Show the ended screen even when the session exited with status 0. */
        val evenOnSuccess: Boolean = false,
        val repair: Boolean = false,
    )

    private fun showEnded(status: Int, hint: EndHint?) {
        /**
         * A clean exit closes the activity with no ended screen unless a hint asks to be shown
         * even on success, such as a presentation fault.
         */
        if (status == 0 && hint?.evenOnSuccess != true) {
            finish()
            return
        }
        val what = when (SessionState.mode) {
            "run" -> Library.nameForProgram(SessionState.program)
                ?.let { getString(R.string.session_ended_named, it) }
                ?: getString(R.string.session_ended_program)
            "lxqt" -> getString(R.string.session_ended_desktop)
            else -> getString(R.string.session_ended_named, "Steam")
        }
        repairOffered = hint?.repair == true
        // The log path is wrapped so it reads left to right in RTL locales.
        val logPath = SessionState.logFile?.path
            ?.let { BidiFormatter.getInstance().unicodeWrap(it, TextDirectionHeuristics.LTR) }
            ?: getString(R.string.session_ended_no_log)
        loading.showEnded(
            hint?.text ?: what,
            getString(R.string.session_ended_detail, status, logPath),
        )
        focusEndedScreen()
    }

    /**
     * Stop host input sources that should not steer or affect a session that has ended.
     */
    private fun releasePads(keepBackTap: Boolean = false) {
        inputMotion.stop()
        physicalInputBindings?.release()
        airTriggerInput?.release()
        HomeButtonShortcuts.cancel(this)
        // With the default, a pending delayed back tap is dropped as well.
        backQamInput.cancel(keepDelayedTap = keepBackTap)
        padBridge?.releaseAll()
        joyConVr?.releaseButtons()
    }

    /**
     * Moves input focus to the ended-session screen.
     */
    private fun focusEndedScreen() {
        drawerOpen = false
        // Pads are released before focus moves so held buttons don't keep steering the ended
        // session.
        releasePads()
        // Posted so focus is requested after the current main-thread message completes.
        uiHandler.post {
            sessionOverlay.requestFocus()
        }
    }

    /**
     * Restarts the session with a runtime repair requested.
     */
    private fun repairRuntime() {
        // Copying the launching intent keeps its extras for the new session; only the repair flag
        // is added.
        val restart = Intent(intent).putExtra(EXTRA_REPAIR_RUNTIME, true)
        closeAtOnce = true
        finish()
        startActivity(restart)
    }

    private fun retrySession() {
        val restart = Intent(intent)
        closeAtOnce = true
        finish()
        startActivity(restart)
    }

    private fun runtimeDamageHint(): EndHint? {
        // A health check that throws is treated as finding no broken links.
        val broken = runCatching { RuntimeHealth.brokenLibraryLinks(this) }.getOrDefault(emptyList())
        if (broken.isEmpty()) return null
        // Only the first 8 links are logged so the line stays bounded.
        Log.w("SessionActivity", "runtime has ${broken.size} broken library link(s): ${broken.take(8).joinToString()}")
        return EndHint(
            resources.getQuantityString(R.plurals.session_end_runtime_damaged, broken.size, broken.size, broken.first()),
            repair = true,
        )
    }

    /**
     * The compositor's current presentation fault, asked of the compositor first and
     * otherwise read from wayland.log. A "presentation recovered" line clears it.
     */
    private fun presentationFault(): String? {
        // The compositor's own answer wins; an exception or empty string falls through to the log.
        runCatching { WaylandCompositor.compositorFault() }.getOrNull()?.takeIf { it.isNotEmpty() }?.let { return it }
        val file = SessionState.logDirectory?.let { File(it, "wayland.log") }?.takeIf { it.isFile } ?: return null
        // Only the tail of the log is scanned; the last fault line wins.
        return try {
            RandomAccessFile(file, "r").use { raf ->
                val window = 256 * 1024L
                // Reads at most the last 256 KiB. A 300 KiB log gives skip = 307200 - 262144 =
                // 45056, so 262144 bytes are read; a shorter file is read whole.
                val skip = maxOf(0L, file.length() - window)
                raf.seek(skip)
                // The difference is never above the window, so the Int conversion cannot overflow.
                val bytes = ByteArray((file.length() - skip).toInt())
                raf.readFully(bytes)
                var fault: String? = null
                // ISO-8859-1 maps each byte to one char, so a window that starts mid-character
                // still decodes without error.
                for (line in String(bytes, Charsets.ISO_8859_1).lineSequence()) {
                    val at = line.indexOf("DD_PRESENT_FAULT: ")
                    // A fault marker with no text after it counts as no fault.
                    if (at >= 0) fault = line.substring(at + "DD_PRESENT_FAULT: ".length).trim().ifEmpty { null }
                    else if (line.contains("presentation recovered: fault cleared")) fault = null
                }
                fault
            }
        } catch (e: Exception) {
            null
        }
    }

    private fun startFailureHint(): EndHint? {
        val code = SessionState.failureCode ?: return null
        // A guest exit code is not treated as a start failure; a missing message also yields no
        // hint.
        if (code == "GUEST_EXIT") return null
        return EndHint(SessionState.failureMessage ?: return null)
    }

    private fun presentationFaultHint(): EndHint? {
        val fault = presentationFault() ?: return null
        return EndHint(getString(R.string.session_end_present_fault, fault), evenOnSuccess = true)
    }

    /**
     * A zero status only looks for a presentation fault; the other checks apply to failures.
     */
    private fun sessionExitHint(status: Int): EndHint? = if (status == 0) {
        presentationFaultHint()
    } else {
        // Precedence on failure is runtime damage, then a known log failure, then the recorded
        // start failure.
        runtimeDamageHint() ?: sessionEndHint(SessionState.logFile) ?: startFailureHint()
    }

    /**
     * Looks for a known launch failure in the last 512 KiB of the session log.
     */
    private fun sessionEndHint(log: File?): EndHint? {
        // A presentation fault outranks every log-derived hint here.
        presentationFaultHint()?.let { return it }
        log ?: return null
        if (!log.isFile) return null
        val text = try {
            val size = log.length()
            RandomAccessFile(log, "r").use { raf ->
                val skip = maxOf(0L, size - 512 * 1024)
                raf.seek(skip)
                val bytes = ByteArray((size - skip).toInt())
                raf.readFully(bytes)
                String(bytes, Charsets.ISO_8859_1)
            }
        } catch (e: Exception) {
            return null
        }
        return try {
            var fex = false
            // The whole tail is scanned without stopping early, since a match anywhere sets the
            // flag.
            for (line in text.lineSequence()) {
                if (line.contains("taldevik-fex: x86 Linux programs need")) fex = true
            }
            val steamFailure = SteamClientSetupFailure.find(text.lineSequence())
            val launchFailure = SessionLaunchFailure.find(text.lineSequence())
            // Steam setup failures outrank launch failures, and the FEX notice is used only when
            // neither matched.
            when {
                steamFailure != null -> {
                    val reason = getString(when {
                        steamFailure.download -> R.string.session_end_steam_download
                        else -> R.string.session_end_steam_setup
                    })
                    // The curl error, when present, goes on its own line under the reason.
                    EndHint(listOfNotNull(reason, steamFailure.curlError).joinToString("\n"))
                }
                launchFailure == SessionLaunchFailure.STEAM_ILLEGAL_INSTRUCTION -> {
                    EndHint(
                        listOfNotNull(
                            getString(R.string.session_end_steam_sigill),
                            if (SessionState.steamClientArch == "arm64") {
                                getString(R.string.session_end_steam_try_x64)
                            } else null,
                        ).joinToString("\n"),
                    )
                }
                launchFailure == SessionLaunchFailure.VULKAN_DEVICE_MISSING -> {
                    val gpu = GpuInfo.detect()
                    val family = gpu.family
                    // Only non-Adreno GPUs are named ahead of the advice.
                    val adreno = family != GpuInfo.Family.NOT_ADRENO &&
                        family != GpuInfo.Family.POWERVR &&
                        !family.mali
                    val advice = getString(R.string.session_end_vulkan_device)
                    EndHint(if (adreno) advice else "${gpu.name} (${family.label(gpu.name)})\n$advice")
                }
                fex -> {
                    val name = Library.nameForProgram(SessionState.program)
                        ?: getString(R.string.session_end_program)
                    EndHint(getString(R.string.session_end_fex_missing, name), evenOnSuccess = true)
                }
                else -> null
            }
        } catch (e: Exception) {
            null
        }
    }

    /**
     * Dispatches a key event forwarded by the IME as an ordered key.
     */
    internal fun dispatchImeKeyEvent(event: KeyEvent): Boolean =
        dispatchKeyEvent(event, orderedImeKey = true)

    override fun dispatchKeyEvent(event: KeyEvent): Boolean =
        dispatchKeyEvent(event, orderedImeKey = false)

    private fun dispatchKeyEvent(event: KeyEvent, orderedImeKey: Boolean): Boolean {
        val normalized = GuestKeys.normalizeKeyboardEscape(event)
        // When the same instance comes back, no normalization happened and the event passes
        // through unchanged.
        if (normalized === event) return dispatchSessionKeyEvent(event, orderedImeKey)
        // Only the first down is logged, so repeats and key-ups add nothing.
        if (event.action == KeyEvent.ACTION_DOWN && event.repeatCount == 0) {
            Log.i("SessionActivity", "hardware Esc normalized from Back device=${event.deviceId} scan=${event.scanCode}")
        }
        return dispatchSessionKeyEvent(normalized, orderedImeKey)
    }

    /**
     * Physical input reaches the session only while resumed, with no overlay owning input, not
     * suspended and the loading screen hidden.
     */
    private fun physicalInputAccepted(): Boolean =
        resumed && !menuOwnsController && !pcKeyboardOpen && !achievementsOpen &&
            !inputSettingsOpen && !gestureSettingsOpen && !SessionState.suspended &&
            !loading.visible
}
