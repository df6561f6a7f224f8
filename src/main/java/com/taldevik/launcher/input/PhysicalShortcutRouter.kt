package com.taldevik.launcher.input

import android.view.KeyEvent

/**
 * Runs the physical shortcuts ([PhysicalShortcuts]) in a session: a bound button's press runs its
 * action, and its release is swallowed with it.
 */
class PhysicalShortcutRouter {
    var bindings: List<PhysicalShortcuts.Binding> = emptyList()

    /** Buttons whose press was taken, so their release is taken too. */
    private val held = HashSet<Pair<Int, Int>>()

    /**
     * Handles [event] when it comes from a bound button and [enabled]; the Steam and quick-access
     * actions only count in a Steam session ([steam]). Returns whether the key was taken.
     */
    fun onKey(event: KeyEvent, enabled: Boolean, steam: Boolean, run: (PhysicalShortcutAction) -> Unit): Boolean {
        val id = event.deviceId to event.keyCode
        if (event.action == KeyEvent.ACTION_UP) return held.remove(id)
        if (event.action != KeyEvent.ACTION_DOWN) return id in held
        if (id in held) return true
        if (!enabled) return false
        val binding = bindings.firstOrNull {
            it.button.matches(event) && (steam || it.action == PhysicalShortcutAction.TALDEVIK)
        } ?: return false
        held += id
        if (event.repeatCount == 0) run(binding.action)
        return true
    }

    /** Forgets held buttons, e.g. when the session goes to the background. */
    fun clear() {
        held.clear()
    }
}
