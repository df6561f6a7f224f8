package com.taldevik.launcher

import android.content.ComponentName
import android.content.Context
import android.content.pm.PackageManager

/**
 * The launcher's own icon style, chosen in setup. Each style is an activity-alias; the enabled
 * one decides which icon the launcher shows.
 */
object LauncherIcon {

    /**
     * Insertion order matters, because current() checks dark before light. The keys must match
     * DARK, LIGHT and the values in options.
     */
    private val aliases = linkedMapOf(
        "dark" to "com.taldevik.launcher.MainActivity",
        "light" to "com.taldevik.launcher.LauncherLight",
    )

    /** Stored style values, in card order, paired with their caption. */
    val options = listOf("dark" to R.string.setup_launcher_icon_dark,
        "light" to R.string.setup_launcher_icon_light)

    /**
     * These must equal the alias map keys; component() throws on any other value.
     */
    const val DARK = "dark"
    const val LIGHT = "light"

    private fun component(context: Context, style: String) =
        ComponentName(context, aliases.getValue(style))

    private fun enabled(context: Context, style: String): Boolean {
        val state =
            context.packageManager.getComponentEnabledSetting(component(context, style))
        // DEFAULT means manifest default: only the declared-enabled dark alias.
        return if (state == PackageManager.COMPONENT_ENABLED_STATE_DEFAULT) {
            style == "dark"
        } else state == PackageManager.COMPONENT_ENABLED_STATE_ENABLED
    }

    /** The style currently in effect, read off the enabled component. */
    fun current(context: Context): String =
        aliases.keys.firstOrNull { enabled(context, it) } ?: "dark"

    /** The launcher activity of the style currently in effect. */
    fun activity(context: Context): ComponentName = component(context, current(context))

    /**
     * If both aliases are enabled, disables the dark one unless it is the alias that launched
     * the activity.
     */
    fun repair(context: Context, launchedFrom: ComponentName?) {
        // With both aliases enabled, current() reports dark; disabling dark leaves light in
        // effect.
        if (enabled(context, "dark") && enabled(context, "light")
            && launchedFrom != component(context, "dark")
        ) {
            context.packageManager.setComponentEnabledSetting(
                component(context, "dark"),
                PackageManager.COMPONENT_ENABLED_STATE_DISABLED,
                PackageManager.DONT_KILL_APP,
            )
        }
    }

    /** Switches the enabled alias to [style], disabling the other ones. */
    fun set(context: Context, style: String) {
        // Unknown styles are ignored, and nothing is written when the style is already in effect.
        if (style !in aliases || style == current(context)) return
        val pm = context.packageManager
        // The new alias is enabled before the others are disabled, so no launcher alias is ever
        // left enabled-free between the calls.
        pm.setComponentEnabledSetting(
            component(context, style),
            PackageManager.COMPONENT_ENABLED_STATE_ENABLED,
            PackageManager.DONT_KILL_APP,
        )
        (aliases.keys - style).forEach { old ->
            pm.setComponentEnabledSetting(
                component(context, old),
                PackageManager.COMPONENT_ENABLED_STATE_DISABLED,
                PackageManager.DONT_KILL_APP,
            )
        }
    }
}
