/*
 * Function object reporting whether the activity currently blocks runtime changes.
 */
package com.taldevik.launcher

internal class FrontEndActivityRuntimeChangesBlocked(private val that: FrontEndActivity) : () -> Boolean {
    override fun invoke(): Boolean = that.runtimeChangesBlocked()
}
