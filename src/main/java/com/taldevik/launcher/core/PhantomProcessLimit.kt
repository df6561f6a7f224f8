package com.taldevik.launcher.core

import android.content.Context
import android.os.Build
import android.provider.Settings
import com.taldevik.launcher.R

/** Texts and rules around Android's phantom-process limit. */
object PhantomProcessLimit {
    /** Whether the monitor in [status] would kill Steam's helper processes. */
    fun blocksSteam(status: PhantomProcessStatus): Boolean =
        status == PhantomProcessStatus.ENABLED || status == PhantomProcessStatus.UNSET

    /** The global setting behind the "disable child process restrictions" developer option. */
    private const val MONITOR = "settings_enable_monitor_phantom_procs"

    /** The monitor's state as the global settings hold it. */
    fun status(context: Context): PhantomProcessStatus {
        if (Build.VERSION.SDK_INT < 31) return PhantomProcessStatus.NOT_APPLICABLE
        val value = runCatching { Settings.Global.getString(context.contentResolver, MONITOR) }
            .getOrElse { return PhantomProcessStatus.UNREADABLE }
        return when (value?.trim()?.lowercase()) {
            null, "" -> PhantomProcessStatus.UNSET
            "false", "0" -> PhantomProcessStatus.DISABLED
            else -> PhantomProcessStatus.ENABLED
        }
    }

    /**
     * The shell command that switches the monitor off, as the developer option does; the
     * [gameplay] profile also lifts the phantom-process count of the activity manager.
     */
    fun command(gameplay: Boolean): String =
        (if (gameplay) "device_config set_sync_disabled_for_tests persistent; " +
            "device_config put activity_manager max_phantom_processes 2147483647; " else "") +
            "settings put global $MONITOR false"

    /** Android 14 and later have the "disable child process restrictions" developer option. */
    fun hasDeveloperToggle(): Boolean = Build.VERSION.SDK_INT >= 34

    fun title(context: Context, status: PhantomProcessStatus): String = context.getString(
        when (status) {
            PhantomProcessStatus.NOT_APPLICABLE -> R.string.phantom_title_not_required
            PhantomProcessStatus.DISABLED -> R.string.phantom_title_off
            PhantomProcessStatus.ENABLED -> R.string.phantom_title_on
            PhantomProcessStatus.UNSET -> R.string.phantom_title_unset
            PhantomProcessStatus.UNREADABLE -> R.string.phantom_title_unreadable
        },
    )

    fun instructions(context: Context, status: PhantomProcessStatus): String = when (status) {
        PhantomProcessStatus.NOT_APPLICABLE -> context.getString(R.string.phantom_instructions_not_applicable)
        PhantomProcessStatus.DISABLED -> context.getString(R.string.phantom_instructions_off)
        PhantomProcessStatus.UNREADABLE -> context.getString(R.string.phantom_instructions_uncounted)
        else -> context.getString(R.string.phantom_instructions_fix) + "\n\n" + fix(context)
    }

    /** The steps shown on the setup gate, which blocks Steam until the limit is off. */
    fun gateInstructions(context: Context, status: PhantomProcessStatus): String =
        if (!blocksSteam(status)) instructions(context, status)
        else context.getString(if (hasDeveloperToggle()) R.string.gate_toggle_steps else R.string.gate_no_toggle)

    private fun fix(context: Context): String =
        context.getString(if (hasDeveloperToggle()) R.string.phantom_fix_toggle else R.string.phantom_fix_no_toggle)
}
