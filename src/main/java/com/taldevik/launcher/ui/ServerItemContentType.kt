/*
 * Turns a per-item content type function into the index-based form a lazy list asks for, looking
 * each index up in the items.
 */
package com.taldevik.launcher.ui

import com.taldevik.launcher.agent.AgentTools

private class ServerItemContentType(
    private val contentType: (Any) -> Any?,
    private val items: List<AgentTools.Server>,
) : (Int) -> Any? {

    override fun invoke(index: Int): Any? {
        return contentType(items.get(index))
    }
}
