package com.taldevik.launcher.gpu

import org.json.JSONObject

/** How a SteamVR restart waits for the running session to stop first. */
object SteamVrRecoveryPolicy {
    enum class Shutdown { COMPLETE, TIMED_OUT, UNREADABLE }

    const val TIMEOUT_MS = 10_000L
    private const val POLL_MS = 200L

    /**
     * Polls [sessionState] (the agent provider's "session" object) until the session is no longer
     * running, at most [TIMEOUT_MS]. UNREADABLE when the state could never be read.
     */
    fun awaitShutdown(
        sessionState: () -> JSONObject?,
        elapsedMs: () -> Long,
        sleep: (Long) -> Unit,
    ): Shutdown {
        val deadline = elapsedMs() + TIMEOUT_MS
        var seen = false
        while (true) {
            val state = sessionState()
            if (state != null) {
                seen = true
                val phase = state.optString("phase")
                if (!state.optBoolean("running") && (phase.isEmpty() || phase == "IDLE" || phase == "FAILED")) {
                    return Shutdown.COMPLETE
                }
            }
            if (elapsedMs() >= deadline) return if (seen) Shutdown.TIMED_OUT else Shutdown.UNREADABLE
            sleep(POLL_MS)
        }
    }
}
