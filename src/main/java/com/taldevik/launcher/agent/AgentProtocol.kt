package com.taldevik.launcher.agent

import org.json.JSONException

/** Wire format of an agent CLI: what to write to its stdin and how to read its stdout. */
interface AgentProtocol {
    /** The stdin line answering an [AgentHost.Approval] request. */
    fun answer(approval: AgentHost.Approval, allow: Boolean): String

    /** The raw lines to write to stdin for one user message. */
    @Throws(JSONException::class)
    fun input(message: String, conversation: String?, options: AgentHarness.Options, started: Boolean): List<String>

    /** Pure translation of one stdout line. */
    fun parse(line: String): AgentEvent?
}
