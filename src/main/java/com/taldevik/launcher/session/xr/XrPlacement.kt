package com.taldevik.launcher.session.xr

import android.content.Context
import android.content.SharedPreferences
import kotlin.math.PI

/** Places an XR panel relative to the head pose and persists where the user leaves it, so the spatial
 * UI comes up in the configuration last used. */
object XrPlacement {
    private fun prefs(context: Context) = context.getSharedPreferences("quest_xr_panels", Context.MODE_PRIVATE)

    /** A panel's world pose and its size. */
    class Placed(val pose: Pose, val width: Float, val height: Float)

    /** Place a panel `distance` metres from the head, turned `yaw` radians from the head's heading and
     *  raised by `dy` metres, oriented by its [XrPanelKind]. */
    fun place(kind: XrPanelKind, head: Pose, yaw: Float, distance: Float, dy: Float): Pose {
        // Absolute heading is the head's heading plus the offset: heading 0.2 with yaw 0.6 puts
        // the panel at 0.8 rad.
        val currentYaw = Quat.yaw(yawOf(head.forward) + yaw)
        val dir = currentYaw.rotate(Vec3.FORWARD)
        // Height is added apart from the distance step, so changing dy never changes the distance.
        val position = head.position + dir * distance + Vec3(0f, dy, 0f)
        return Pose(kind.orient(position, head.position), position)
    }

    /** Head-relative yaw (wrapped to ±π), horizontal distance and height offset of [position] as seen
     *  from [head]. */
    fun relative(head: Pose, position: Vec3): Triple<Float, Float, Float> {
        val rel = position - head.position
        // Distance is measured on the level plane to match place(), which adds dy separately, so a
        // save followed by a load returns the same offsets.
        val flat = Vec3(rel.x, 0f, rel.z)
        val radialDist = flat.length
        var yaw = yawOf(rel) - yawOf(head.forward)
        // Wraps to ±π so a panel slightly to one side is stored as a small angle. For example, 3.5
        // rad becomes about -2.78.
        while (yaw > PI) yaw -= 2f * PI.toFloat()
        while (yaw < -PI) yaw += 2f * PI.toFloat()
        val dy = rel.y
        return Triple(yaw, radialDist, dy)
    }

    /** Fallback placement and size for a panel kind. */
    private class Default(val yaw: Float, val distance: Float, val dy: Float, val width: Float, val height: Float)
    private val defaults = mapOf(
        XrPanelKind.MENU to Default(0f, 0.95f, -0.12f, 0.9f, 0.6f),
        XrPanelKind.PET_CHAT to Default(0.6f, 0.95f, -0.12f, 0.6f, 0.7f),
        XrPanelKind.PET_HEAD to Default(0.7f, 0.75f, -0.45f, 0.12f, 0.12f),
        XrPanelKind.KEYBOARD to Default(0f, 0.5f, -0.5f, 0.8f, 0.36f),
    )

    /** The stored placement for [kind], re-positioned relative to the current [head], or the default
     *  when no valid value has been saved. Distance and height are clamped; the saved size is only used
     *  (clamped) for resizable kinds. */
    fun load(context: Context, kind: XrPanelKind, head: Pose): Placed {
        /**
         * getValue throws for a kind missing from defaults, so every kind passed here needs an
         * entry.
         */
        val default = defaults.getValue(kind)
        // Saved as "yaw,distance,dy,width,height"; anything else falls back to the default.
        val values = prefs(context).getString(kind.key, null)?.split(',')?.mapNotNull { it.toFloatOrNull() }
            ?.takeIf { it.size == 5 }
            ?: listOf(default.yaw, default.distance, default.dy, default.width, default.height)
        /**
         * Clamps keep a stored value from placing a panel out of reach: a saved distance of 5
         * loads as 3.0.
         */
        val safeDistance = values[1].coerceIn(0.4f, 3.0f)
        /**
         * Non-resizable kinds always get the default size, whatever was saved.
         */
        val width = if (kind.resizable) values[3].coerceIn(0.3f, 1.6f) else default.width
        val height = if (kind.resizable) values[4].coerceIn(0.3f, 1.6f) else default.height
        return Placed(place(kind, head, values[0], safeDistance, values[2].coerceIn(-1.5f, 1.5f)), width, height)
    }

    fun save(context: Context, kind: XrPanelKind, head: Pose, pose: Pose, width: Float, height: Float) {
        // Stored relative to the head at save time, so load re-anchors the panel to wherever the
        // head is then.
        val (yaw, distance, dy) = relative(head, pose.position)
        prefs(context).edit().putString(kind.key, listOf(yaw, distance, dy, width, height).joinToString(",")).apply()
    }
}
