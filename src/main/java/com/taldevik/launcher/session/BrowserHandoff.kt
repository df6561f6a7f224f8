package com.taldevik.launcher.session

/**
 * A timed handoff window: active from [begin] until [timeoutMs] has passed, or until the session
 * is shown again after having been hidden.
 */
class BrowserHandoff(private val timeoutMs: Long) {
    /**
     * -1 means no window is open.
     */
    private var startedAt = -1L
    private var sessionLeft = false

    fun begin(now: Long) {
        startedAt = now
        sessionLeft = false
    }

    fun sessionHidden() {
        if (startedAt >= 0L) sessionLeft = true
    }

    fun sessionShown() {
        if (sessionLeft) clear()
    }

    fun clear() {
        startedAt = -1L
        sessionLeft = false
    }

    /**
     * With a 5000 ms timeout begun at 1000, active is true through 5999.
     */
    fun active(now: Long): Boolean = startedAt >= 0L && now - startedAt < timeoutMs
}
