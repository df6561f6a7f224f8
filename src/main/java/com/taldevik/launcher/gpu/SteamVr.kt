/*
 * Queries and controls SteamVR by sending JSON requests of kind "vr" to the guest agent and
 * turning the answers into a Status or a success flag. status and run wrap the agent call and map
 * any thrown error to UNAVAILABLE or false. shouldPoll and autoAction are pure decisions for
 * callers that track UI state.
 */
package com.taldevik.launcher.gpu

import android.content.Context
import com.taldevik.launcher.agent.AgentGuest
import org.json.JSONObject

/** Read and control SteamVR through the guest agent. */
object SteamVr {
    const val APP_ID = "250820"
    private const val STATUS_TIMEOUT_MS = 10_000L

    enum class Status {
        UNAVAILABLE,
        NOT_INSTALLED,
        INSTALLING,
        READY,
        RUNNING,
    }

    /** Whether the running SteamVR session lost its GPU device (see [SteamVrHealth]). */
    fun lost(): Boolean = SteamVrHealth.deviceLost()

    fun status(context: Context): Status = try {
        val call = JSONObject().put("kind", "vr").put("action", "status")
        parse(AgentGuest.call(context, call, STATUS_TIMEOUT_MS))
    } catch (_: Throwable) {
        Status.UNAVAILABLE
    }

    fun run(context: Context, action: String): Boolean = try {
        // Any other action makes require throw, which the catch below turns into false.
        require(action in setOf("install", "start", "stop"))
        val call = JSONObject().put("kind", "vr").put("action", action)
        succeeded(action, AgentGuest.call(context, call, ACTION_TIMEOUT_MS))
    } catch (_: Throwable) {
        false
    }

    private const val ACTION_TIMEOUT_MS = 40_000L

    /**
     * Checks apply in order, so a failed or nonzero-exit answer beats every flag, and installing
     * wins even without a driver: {"ok":true,"installing":true} gives INSTALLING.
     */
    fun parse(answer: JSONObject): Status = when {
        !answer.optBoolean("ok", false) -> Status.UNAVAILABLE
        answer.optInt("exitCode", 0) != 0 -> Status.UNAVAILABLE
        answer.optBoolean("installing") -> Status.INSTALLING
        !answer.optBoolean("driver") -> Status.UNAVAILABLE
        !answer.optBoolean("installed") -> Status.NOT_INSTALLED
        answer.optBoolean("running") -> Status.RUNNING
        else -> Status.READY
    }

    internal fun shouldPoll(
        status: Status?,
        cardboardEnabled: Boolean,
        pictureSwitched: Boolean,
        glassesControl: Boolean,
        requested: Boolean,
    ): Boolean = requested || cardboardEnabled || pictureSwitched || glassesControl ||
        status == Status.RUNNING || status == Status.INSTALLING

    /** Action to run on its own once SteamVR was requested, or null if there is none. */
    internal fun autoAction(
        status: Status,
        requested: Boolean,
        loading: Boolean,
        steamSession: Boolean,
        startTried: Boolean,
        installTried: Boolean,
    ): String? {
        // Once a start was tried, nothing runs on its own again, even an install that was never
        // tried.
        if (!requested || loading || !steamSession || startTried) return null
        return when (status) {
            Status.READY -> "start"
            Status.NOT_INSTALLED -> "install".takeIf { !installTried }
            else -> null
        }
    }

    fun succeeded(action: String, answer: JSONObject): Boolean {
        if (!answer.optBoolean("ok", false)) return false
        // An install counts when the agent reports it started. Other actions need exitCode 0, and
        // a missing exitCode reads as -1, so it fails, unlike parse, where it defaults to 0.
        return if (action == "install") answer.optBoolean("started", false) else answer.optInt("exitCode", -1) == 0
    }
}
