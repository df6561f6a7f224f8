package com.taldevik.launcher.ui

import com.taldevik.launcher.agent.AgentTools

/**
 * Turns a per-item key function into an index-based one by looking each index up in the items.
 */
private class SkillItemKey(
    private val key: (Any) -> Any?,
    private val items: List<AgentTools.Skill>,
) : (Int) -> Any? {

    override fun invoke(index: Int): Any? {
        return key(items.get(index))
    }
}
