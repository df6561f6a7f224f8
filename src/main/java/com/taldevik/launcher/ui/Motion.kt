package com.taldevik.launcher.ui

import android.content.Context
import android.provider.Settings
import androidx.compose.animation.core.CubicBezierEasing
import androidx.compose.animation.core.Easing
import androidx.compose.animation.core.FastOutSlowInEasing
import androidx.compose.animation.core.Spring
import androidx.compose.animation.core.SpringSpec
import androidx.compose.animation.core.TweenSpec
import androidx.compose.animation.core.spring
import androidx.compose.animation.core.tween
import com.taldevik.launcher.session.SessionPrefs

/**
 * Animation timing shared by the whole ui, scaled by the system animator duration scale
 * ([scale] 0 turns motion off: tweens last 0 ms and springs settle at once; so does Setup's
 * Animations switch).
 */
object Motion {
    /** The system animator duration scale, or 0 with the Animations switch off, read by [refresh]. */
    @Volatile
    var scale: Float = 1f
        private set

    /** The easing of the launcher's own curves. */
    val ease: Easing = CubicBezierEasing(0.2f, 0f, 0f, 1f)

    /** Reads the animator duration scale again from the system settings, and the Animations switch. */
    fun refresh(context: Context) {
        scale = if (!SessionPrefs.animationsEnabled(context)) 0f else runCatching {
            Settings.Global.getFloat(context.contentResolver, Settings.Global.ANIMATOR_DURATION_SCALE, 1f)
        }.getOrDefault(1f).coerceAtLeast(0f)
    }

    /** [ms] milliseconds at the current scale. */
    fun ms(ms: Int): Long = (ms * scale).toLong().coerceAtLeast(0L)

    /** A tween of [durationMs] after [delayMs], both scaled. */
    fun <T> tw(durationMs: Int, delayMs: Int = 0, easing: Easing = FastOutSlowInEasing): TweenSpec<T> =
        tween(ms(durationMs).toInt(), ms(delayMs).toInt(), easing)

    /**
     * A spring with [dampingRatio] and [stiffness]; a slower animator scale softens the spring so it
     * takes about [scale] times as long, and motion off makes it stiff enough to land at once.
     */
    fun <T> sp(dampingRatio: Float = Spring.DampingRatioNoBouncy, stiffness: Float = Spring.StiffnessMediumLow): SpringSpec<T> {
        val s = scale
        val k = if (s <= 0f) 100_000f else stiffness / (s * s)
        return spring(dampingRatio = dampingRatio, stiffness = k)
    }
}
