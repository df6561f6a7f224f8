package com.taldevik.launcher

import com.taldevik.launcher.agent.AgentGuest
import com.taldevik.launcher.session.SessionState

suspend fun resolveNextGame(activity: SessionActivity): String? {
    // Run mode yields "program:<name>", or null with no program set.
    return if (SessionState.mode == "run") {
        SessionState.program?.let { "program:$it" }
    } else {
        val focus = AgentGuest.focus(activity)
        // The focused app wins; otherwise use the only distinct focusable app, if there is exactly one
        val appIds = focus?.optLong("focusedApp")
            ?.takeIf { it > 0L && it != 769L }
            ?.let(::listOf)
            ?: focus?.optJSONArray("focusableApps")
                ?.let { array -> (0 until array.length()).map { array.optLong(it) } }
                ?.filter { it > 0L && it != 769L }
                ?.distinct()
        // Null unless exactly one id remains, e.g. [0, 42, 42] gives "42", but [42, 7] gives null.
        appIds?.singleOrNull()?.toString()
    }
}
