/*
 * Supplies a server key function that maps every server to null.
 */
package com.taldevik.launcher.ui

import com.taldevik.launcher.agent.AgentTools

private object ServerDefaultKey : (AgentTools.Server) -> Any? {

    override fun invoke(item: AgentTools.Server): Any? {
        return null
    }
}
