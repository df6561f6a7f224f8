package com.taldevik.launcher.agent

/**
 * One event a harness reports to the host: conversation id, transcript
 * entries, streamed text and thinking, context and usage figures, and any
 * pending or resolved approval.
 */
data class AgentEvent(
    val conversation: String? = null,
    val entries: List<AgentHost.Entry> = emptyList(),
    val text: String? = null,
    val thinking: String? = null,
    val context: Long? = null,
    val window: Long? = null,
    val limits: List<AgentHost.Limit>? = null,
    val usage: AgentHost.Usage? = null,
    val background: Boolean = false,
    val backgroundError: String? = null,
    val reply: List<String> = emptyList(),
    /** An approval the agent is waiting on. */
    val approval: AgentHost.Approval? = null,
    /** An approval that has since been answered. */
    val resolved: String? = null,
)
