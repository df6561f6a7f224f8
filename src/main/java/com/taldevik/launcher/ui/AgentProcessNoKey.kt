package com.taldevik.launcher.ui

/**
 * Function object that returns null for whatever argument it gets.
 */
internal object AgentProcessNoKey : (Any?) -> Nothing? {
    override fun invoke(p1: Any?): Nothing? = null
}
