package com.taldevik.launcher.agent

import com.taldevik.launcher.ui.NavTabs

/**
 * Whether the agent tab is shown in the navigation and usable.
 */
object AgentTab {
    /** The tab is not among the hidden navigation tabs. */
    val shown: Boolean
        get() = "agent" !in NavTabs.hidden

    /** The tab is shown and the agent host is available. */
    val visible: Boolean
        get() = shown && AgentHost.available
}
