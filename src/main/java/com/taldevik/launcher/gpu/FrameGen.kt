package com.taldevik.launcher.gpu

import android.content.Context
import com.taldevik.launcher.R
import com.taldevik.launcher.wayland.WaylandCompositor
import java.io.File

/**
 * Frame generation in the compositor: the chosen engine ("off", "ddfg", "zerofg" or "lsfg"),
 * globally and per game, and arming it on the running compositor.
 */
object FrameGen {
    private const val PREFS = "framegen"
    private const val GLOBAL = "global"
    private const val GAME = "game:"
    private const val PACER = "pacer"

    /** Output rates an adaptive LSFG mode can aim at. */
    val ADAPTIVE_TARGETS = listOf(60, 90, 120)

    /**
     * [multiplier] frames are shown per game frame; an adaptive mode has a [target] output rate
     * instead (0 when fixed).
     */
    data class Mode(val engine: String = "off", val multiplier: Int = 2, val target: Int = 0) {
        val enabled: Boolean get() = engine != "off"

        /** Frames shown per game frame: the multiplier of a fixed mode, 1 when off or adaptive. */
        val outputFactor: Int get() = if (enabled && target <= 0) multiplier else 1

        override fun toString(): String =
            if (!enabled) "engine=off" else "engine=$engine " + if (target > 0) "target=$target" else "x$multiplier"

        internal fun encode(): String = "$engine:$multiplier:$target"

        companion object {
            val OFF = Mode()

            internal fun decode(value: String?): Mode? {
                val parts = value?.split(':') ?: return null
                if (parts.size != 3) return null
                return Mode(parts[0], parts[1].toIntOrNull() ?: return null, parts[2].toIntOrNull() ?: 0)
            }
        }
    }

    /** A mode made ready to arm (its LSFG library located) off the main thread. */
    class Prepared internal constructor(val mode: Mode, internal val lsfg: String?)

    private fun prefs(context: Context) = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)

    /** The game's own mode when it has one, else the global mode. */
    fun mode(context: Context, gameId: String? = null): Mode {
        val p = prefs(context)
        gameId?.let { id -> Mode.decode(p.getString(GAME + id, null))?.let { return it } }
        return Mode.decode(p.getString(GLOBAL, null)) ?: Mode.OFF
    }

    fun hasGameOverride(context: Context, gameId: String?): Boolean =
        gameId != null && prefs(context).contains(GAME + gameId)

    fun set(context: Context, mode: Mode) {
        prefs(context).edit().putString(GLOBAL, mode.encode()).apply()
    }

    fun setForGame(context: Context, gameId: String, mode: Mode) {
        prefs(context).edit().putString(GAME + gameId, mode.encode()).apply()
    }

    fun clearGlobal(context: Context) {
        prefs(context).edit().remove(GLOBAL).apply()
    }

    fun clearGame(context: Context, gameId: String) {
        prefs(context).edit().remove(GAME + gameId).apply()
    }

    fun pacerEnabled(context: Context): Boolean = prefs(context).getBoolean(PACER, false)

    fun setPacer(context: Context, enabled: Boolean) {
        prefs(context).edit().putBoolean(PACER, enabled).apply()
    }

    fun label(context: Context, mode: Mode): String = when {
        !mode.enabled -> context.getString(R.string.frame_gen_off)
        mode.target > 0 -> "${mode.engine.uppercase()} → ${mode.target}"
        else -> "${mode.engine.uppercase()} ×${mode.multiplier}"
    }

    /** Locates what [mode] needs; may read files, so it runs off the main thread. */
    fun prepareApply(context: Context, mode: Mode): Prepared {
        if (mode.engine != "lsfg") return Prepared(mode, null)
        Lossless.sync(context)
        return Prepared(mode, Lossless.state(context).path)
    }

    /**
     * Arms [prepared] on the compositor for an output at [refreshHz]. Returns null when it is
     * armed (or switched off), else why it could not be.
     */
    fun applyPrepared(context: Context, prepared: Prepared, refreshHz: Float): String? {
        val mode = prepared.mode
        if (!mode.enabled) {
            WaylandCompositor.nativeSetFrameGenArmed(false, 0, 0)
            return null
        }
        if (mode.engine == "lsfg") {
            val dll = prepared.lsfg ?: run {
                WaylandCompositor.nativeSetFrameGenArmed(false, 0, 0)
                return context.getString(R.string.lsfg_needs_steam)
            }
            WaylandCompositor.nativeSetLsfgCachePath(File(context.cacheDir, "lsfg").apply { mkdirs() }.path)
            WaylandCompositor.nativeSetFrameGenTuning(0f, 0f)
            WaylandCompositor.nativeSetFrameGenEngine(WaylandCompositor.FG_ENGINE_LSFG)
            if (dll.isEmpty()) {
                WaylandCompositor.nativeSetFrameGenArmed(false, 0, 0)
                return context.getString(R.string.lsfg_needs_steam)
            }
        } else {
            // ZeroFG is the DDFG engine paced by ZeroPacer.
            WaylandCompositor.nativeSetDdFgTuning(if (mode.engine == "zerofg" || pacerEnabled(context)) 1 else 0, 0)
            WaylandCompositor.nativeSetFrameGenEngine(WaylandCompositor.FG_ENGINE_DDFG)
        }
        val target = if (mode.target > 0) mode.target else refreshHz.toInt()
        WaylandCompositor.nativeSetFrameGenArmed(true, mode.multiplier, target)
        return WaylandCompositor.nativeFrameGenCapsReason()?.takeIf { it.isNotEmpty() }
    }

    /** [prepareApply] and [applyPrepared] in one step, aiming at [targetHz]. */
    fun apply(context: Context, mode: Mode, targetHz: Float): String? =
        applyPrepared(context, prepareApply(context, mode), targetHz)
}
