/*
 * Supplies a skill key function that maps every skill to null.
 */
package com.taldevik.launcher.ui

import com.taldevik.launcher.agent.AgentTools

private object SkillDefaultKey : (AgentTools.Skill) -> Any? {

    override fun invoke(item: AgentTools.Skill): Any? {
        return null
    }
}
