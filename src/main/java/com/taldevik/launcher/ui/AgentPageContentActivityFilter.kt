/*
 * Predicate that accepts an item only when it is an Activity.
 */
package com.taldevik.launcher.ui

import android.app.Activity

internal object AgentPageContentActivityFilter : (Any?) -> Boolean {
    override fun invoke(item: Any?): Boolean = item is Activity
}
