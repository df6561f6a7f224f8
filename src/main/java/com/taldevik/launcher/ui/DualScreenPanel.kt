package com.taldevik.launcher.ui

import android.app.ActivityManager
import android.app.ActivityOptions
import android.content.Context
import android.content.Intent
import android.os.Build
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.text.input.TextFieldValue

/**
 * Bridge between the launcher task and the panel-screen [DualScreenActivity].
 */
object DualScreenPanel {

    /** The model panel shown on the panel screen. */
    var model: DualPanelModel? by mutableStateOf(null)

    /** A panel keyboard request; the panel screen realises it in a real text field. */
    var typing: TypingRequest? by mutableStateOf(null)
        private set

    /** True while [typing]'s keyboard is open; false keeps its field registered but keyboard-less. */
    var typingShown: Boolean by mutableStateOf(false)
        private set

    /** Show [request] on the panel and open its keyboard. */
    fun startTyping(request: TypingRequest) {
        typing = request
        typingShown = true
    }

    fun stopTyping() {
        typing = null
        typingShown = false
    }

    /** Clear [request] only if it is still the live one (a leaving field must not
     *  clobber a newer field's keyboard). */
    fun stopTyping(request: TypingRequest) {
        if (typing == request) stopTyping()
    }

    /** Bring the live request's keyboard back (restoring the text field). No-op
     *  with no live request. */
    fun showTyping() {
        if (typing != null) typingShown = true
    }

    /** Done on the panel: hide the keyboard and close the request. */
    fun finishTyping() {
        val request = typing
        hideTyping()
        // The request is captured first and closed after the keyboard hides. typing itself stays
        // set.
        request?.close()
    }

    /** Dismiss the keyboard without closing, keeping the live request. */
    fun hideTyping() {
        typingShown = false
    }

    /** Mirror an edit into the live request's shared value. No-op with no
     *  live request. */
    fun updateTyping(value: TextFieldValue) {
        val request = typing ?: return
        // The value is written only when it differs, so an identical edit is not reassigned.
        if (request.value != value) request.value = value
    }

    private const val TOUCH_FOCUS_MS = 1_000L

    private var activity: DualScreenActivity? = null
        set(value) {
            field = value
            // Both setters recompute this, so available stays equal to "activity != null ||
            // launching" whichever one changes.
            available = value != null || launching
        }

    /** The display the panel was last shown on; -1 when none. Use [shownOn] for
     *  "is it visible right now". */
    private var displayId = -1

    /** The foreground task this panel last covered; -1 when unknown. */
    private var ownerTask = -1

    /** True while launched and not yet onCreate'd; [available] spans the window. */
    private var launching = false

        set(value) {
            field = value
            available = value || activity != null
        }

    /** True while the owning task is not resumed. */
    private var ownerPaused = false

    /** True while the owning task has yielded focus (see [yieldTo]). */
    private var ownerYielded = false

    /** The display the panel is shown on, or -1 when hidden. */
    val shownOn: Int get() = if (activity != null || launching) displayId else -1

    /** True once the panel screen is up. */
    val attached get() = activity != null

    /** True when [target] is set and differs from [own]. */
    fun opensOutside(own: String, target: String?): Boolean =
        target != null && target != own

    /**
     * True while the panel screen is attached or still launching.
     */
    var available by mutableStateOf(false)
        private set

    /** Show the panel on [display] for the owning [task]; re-showing on the same
     *  display only updates the owner. */
    fun show(context: Context, display: Int, task: Int) {
        // While hidden shownOn is -1, so a display of -1 also matches here and only records the
        // owner.
        if (shownOn == display) {
            ownerTask = task
            return
        }
        // Finishes any panel on another display and drops its typing request before relaunching.
        hide()
        displayId = display
        ownerTask = task
        // A new owner starts neither yielded nor paused.
        ownerYielded = false
        ownerPaused = false
        // This must be set before startActivity so that attach from onCreate accepts the new
        // instance.
        launching = true
        val intent = Intent(context, DualScreenActivity::class.java)
            .addFlags(
                Intent.FLAG_ACTIVITY_NEW_TASK or
                    Intent.FLAG_ACTIVITY_MULTIPLE_TASK or
                    Intent.FLAG_ACTIVITY_NO_ANIMATION
            )
        val launched = runCatching {
            context.startActivity(
                intent,
                ActivityOptions.makeBasic()
                    .setLaunchDisplayId(display)
                    .toBundle()
            )
        }
        // A failed launch unwinds instead of leaving the panel marked as launching.
        if (launched.isFailure) {
            // Clearing launching recomputes available to false when no activity is attached.
            launching = false
            displayId = -1
        }
    }

    /** Hide the panel and finish its activity. */
    fun hide() {
        stopTyping()
        launching = false
        displayId = -1
        activity?.finishAndRemoveTask()
        // Clearing this after finishing makes the finished instance's later detach a no-op.
        activity = null
    }

    /** Hide only if [task] is - or last was - the owner. */
    fun hide(task: Int) {
        // A negative ownerTask means the owner is unknown, so any task may hide the panel.
        if (ownerTask == task || ownerTask < 0) hide()
    }

    /** Called from onCreate; rejects orphan instances when already detached. */
    internal fun attach(host: DualScreenActivity): Boolean {
        // Rejects an instance created when neither launching nor attached, such as one recreated
        // after hide.
        if (!launching && activity == null) return false
        // Only the newest instance hosts; an older one is finished.
        activity?.takeIf { it !== host }?.finishAndRemoveTask()
        // Setting activity before clearing launching keeps available true through the handover.
        activity = host
        launching = false
        return true
    }

    /** Record whether the owning [task] yields focus to an app. */
    fun yieldTo(task: Int, app: Boolean) {
        if (ownerTask == task) {
            ownerYielded = app
        }
    }

    /** The owning task's paused state. */
    fun ownerPaused(task: Int, paused: Boolean) {
        if (ownerTask == task) {
            ownerPaused = paused
        }
    }

    /**
     * The owning task, or null while it has yielded, or while it is paused
     * unless the return comes [fromPanel].
     */
    internal fun focusTask(fromPanel: Boolean): Int? =
        if (ownerYielded || (ownerPaused && !fromPanel)) {
            null
        } else {
            // An unknown owner (-1) yields null.
            ownerTask.takeIf { it >= 0 }
        }

    /** Move the owning task back to foreground. */
    internal fun returnFocus(context: Context, fromPanel: Boolean = false) {
        focusTask(fromPanel)?.let { id ->
            runCatching {
                (context.getSystemService(Context.ACTIVITY_SERVICE) as ActivityManager)
                    .moveTaskToFront(id, 0)
            }
        }
    }

    /** Bring the owning task to the front; [focusTask] still gates it. */
    internal fun reclaimFocus(context: Context) {
        focusTask(fromPanel = false)?.let { id ->
            val am = context.getSystemService(Context.ACTIVITY_SERVICE) as ActivityManager
            // Failures from either move are swallowed.
            runCatching {
                // Prefer the app's own task handle; fall back to moving by task id.
                am.appTasks
                    .firstOrNull {
                        (if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q)
                            it.taskInfo.taskId else it.taskInfo.persistentId) == id
                    }
                    ?.moveToFront()
                    ?: am.moveTaskToFront(id, 0)
            }
        }
    }

    /** Called from onDestroy. */
    internal fun detach(host: DualScreenActivity) {
        // A recreated orphan tearing down must not clear the attached panel.
        if (activity === host) {
            // The owner and yield state survive so that a later show can compare against them.
            activity = null
            displayId = -1
        }
    }

    /**
     * A fresh touch always takes focus; a stale one only if it is at most
     * [TOUCH_FOCUS_MS] old.
     */
    internal fun tookFocus(fresh: Boolean, touchedAt: Long, now: Long) =
        fresh || (now - touchedAt) in 0..TOUCH_FOCUS_MS
}
