package com.taldevik.launcher.session

import android.app.Activity
import android.content.Context
import android.os.SystemClock
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import com.taldevik.launcher.R
import java.io.File
import java.io.RandomAccessFile
import java.util.Locale

/**
 * What the session's loading screen shows: the current step and its topic, a percent (-1 for
 * none), the time since loading began, a hint for long waits, and the ended state with its detail.
 * Compose reads every field, so they are snapshot state.
 */
class LoadingState(private val activity: Activity, private val steam: Boolean) {
    enum class Topic { RUNTIME, SESSION, DESKTOP, STEAM, STEAM_STARTING, OTHER }

    var visible by mutableStateOf(true)
        private set
    var step by mutableStateOf(activity.getString(if (steam) R.string.load_starting_steam else R.string.load_session))
        private set
    var topic by mutableStateOf(if (steam) Topic.STEAM_STARTING else Topic.SESSION)
        private set

    /** Whether the step text itself is worth showing rather than the stage's detail. */
    var readable by mutableStateOf(false)
        private set
    var percent by mutableIntStateOf(-1)
        private set
    var elapsed by mutableStateOf("0:00")
        private set
    var hint by mutableStateOf("")
        private set
    var ended by mutableStateOf(false)
        private set
    var endedDetail by mutableStateOf<String?>(null)
        private set

    private val startedAt = SystemClock.elapsedRealtime()
    private var compatSeen = false

    @JvmName("showVisible")
    fun setVisible(on: Boolean) {
        visible = on
    }

    /** Shows [text] as the current step of [topic]. */
    fun say(text: String, topic: Topic = Topic.OTHER, determinate: Boolean = false) {
        if (ended) return
        step = text
        this.topic = topic
        readable = determinate
        visible = true
    }

    /** The percent of the current step; -1 for none. */
    @JvmName("putPercent")
    fun setPercent(value: Int) {
        percent = value.coerceIn(-1, 100)
    }

    /** Switches to the ended state with [text] as the outcome and [detail] under it. */
    fun showEnded(text: String, detail: String? = null) {
        step = text
        endedDetail = detail
        percent = -1
        ended = true
        visible = true
        hint = ""
    }

    /** Advances the elapsed time shown; called about once a second. */
    fun tick() {
        val s = (SystemClock.elapsedRealtime() - startedAt) / 1000
        elapsed = String.format(Locale.ROOT, "%d:%02d", s / 60, s % 60)
    }

    /**
     * Reads the tail of the session log for what the start is waiting on: Steam installing a
     * compatibility tool shows the compat hint; a long first start shows the first-run hint.
     */
    fun update(context: Context, logFile: File?) {
        if (ended) return
        val tail = logFile?.let(::tail).orEmpty()
        if (steam && !compatSeen && tail.contains("compat", ignoreCase = true) &&
            tail.contains("download", ignoreCase = true)
        ) {
            compatSeen = true
        }
        val waited = SystemClock.elapsedRealtime() - startedAt
        hint = when {
            compatSeen -> context.getString(R.string.load_compat_hint)
            steam && waited > FIRST_RUN_HINT_MS -> context.getString(R.string.loading_first_run)
            else -> ""
        }
    }

    private fun tail(file: File): String = runCatching {
        RandomAccessFile(file, "r").use { raf ->
            val len = raf.length()
            val from = (len - TAIL_BYTES).coerceAtLeast(0)
            raf.seek(from)
            val bytes = ByteArray((len - from).toInt())
            raf.readFully(bytes)
            String(bytes)
        }
    }.getOrDefault("")

    private companion object {
        const val TAIL_BYTES = 8192L
        const val FIRST_RUN_HINT_MS = 45_000L
    }
}
