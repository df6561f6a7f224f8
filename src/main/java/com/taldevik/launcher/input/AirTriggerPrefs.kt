/*
 * Stores Air-Trigger settings in one private SharedPreferences file: global switches (enabled,
 * vibration, screen light, LED mode) plus, for each layout and trigger, the assigned element id,
 * press action and rapid-fire rate. Every accessor reopens the file through prefs, enums are saved
 * by constant name and read back through read, and per-layout keys come from key.
 */
package com.taldevik.launcher.input

import android.content.Context
import android.content.SharedPreferences

/** Persists the Air-Trigger settings, per layout where they belong to a button. */
object AirTriggerPrefs {
    private const val FILE = "redmagic-air-triggers"
    private const val ENABLED = "enabled"
    private const val LED = "led"
    private const val VIBRATION = "vibration"
    private const val SCREEN_LIGHT = "screen-light"

    const val OWNED = "distribute-owned"

    /**
     * Setters write with apply, so the new value is visible to the next read at once while the
     * disk write happens later.
     */
    fun prefs(context: Context): SharedPreferences =
        context.getSharedPreferences(FILE, Context.MODE_PRIVATE)

    fun enabled(context: Context): Boolean = prefs(context).getBoolean(ENABLED, false)
    fun setEnabled(context: Context, on: Boolean) = prefs(context).edit().putBoolean(ENABLED, on).apply()

    /**
     * The button key has no setting suffix, and the result is null until setButton has run for
     * this layout and trigger.
     */
    fun button(context: Context, layoutId: String, trigger: AirTrigger): String? =
        prefs(context).getString(key(layoutId, trigger), null)

    fun setButton(context: Context, layoutId: String, trigger: AirTrigger, elementId: String) =
        prefs(context).edit().putString(key(layoutId, trigger), elementId).apply()

    /**
     * Renaming an AirTriggerAction constant would orphan saved values, and they would read back as
     * TAP.
     */
    fun action(context: Context, layoutId: String, trigger: AirTrigger): AirTriggerAction =
        read(context, key(layoutId, trigger, "action"), AirTriggerAction.TAP)

    fun setAction(context: Context, layoutId: String, trigger: AirTrigger, action: AirTriggerAction) =
        prefs(context).edit().putString(key(layoutId, trigger, "action"), action.name).apply()

    fun rate(context: Context, layoutId: String, trigger: AirTrigger): RapidFireRate =
        read(context, key(layoutId, trigger, "rate"), RapidFireRate.NORMAL)

    fun setRate(context: Context, layoutId: String, trigger: AirTrigger, rate: RapidFireRate) =
        prefs(context).edit().putString(key(layoutId, trigger, "rate"), rate.name).apply()

    fun vibration(context: Context): Boolean = prefs(context).getBoolean(VIBRATION, false)
    fun setVibration(context: Context, on: Boolean) = prefs(context).edit().putBoolean(VIBRATION, on).apply()

    fun screenLight(context: Context): Boolean = prefs(context).getBoolean(SCREEN_LIGHT, false)
    fun setScreenLight(context: Context, on: Boolean) = prefs(context).edit().putBoolean(SCREEN_LIGHT, on).apply()

    fun led(context: Context): AirTriggerLed =
        read(context, LED, AirTriggerLed.STEADY)

    fun setLed(context: Context, led: AirTriggerLed) = prefs(context).edit().putString(LED, led.name).apply()

    /** The enum constant stored under [key], or [default] when none or an unknown name is stored. */
    private inline fun <reified E : Enum<E>> read(context: Context, key: String, default: E): E =
        prefs(context).getString(key, null)?.let { saved -> enumValues<E>().firstOrNull { it.name == saved } }
            ?: default

    /**
     * For a trigger named LEFT, setting "rate" and layout "pad1" the key is "left-rate.pad1"; with
     * no setting it is "left.pad1".
     */
    private fun key(layoutId: String, trigger: AirTrigger, setting: String? = null): String =
        "${listOfNotNull(trigger.name.lowercase(), setting).joinToString("-")}.$layoutId"
}
