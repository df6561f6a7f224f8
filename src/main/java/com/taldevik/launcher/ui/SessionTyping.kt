package com.taldevik.launcher.ui

import android.app.ActivityManager
import android.content.Context

/**
 * Which display the session's typing is on. The second screen takes the keyboard with
 * [focusDisplay]; [returnFocus] hands it back to the session's own task, [close] just forgets it.
 */
internal object SessionTyping {
    /** The display typing was moved to, or null while it stays with the session window. */
    @Volatile
    var displayId: Int? = null
        private set

    fun focusDisplay(context: Context, displayId: Int) {
        this.displayId = displayId
    }

    /** Typing is over without moving focus anywhere. */
    fun close() {
        displayId = null
    }

    /** Typing is over: the session's task [taskId] is brought back to the front to take input. */
    fun returnFocus(context: Context, taskId: Int) {
        displayId = null
        // Moving a task needs REORDER_TASKS; without it focus simply stays where it is.
        runCatching {
            context.getSystemService(ActivityManager::class.java)?.moveTaskToFront(taskId, 0)
        }
    }
}
