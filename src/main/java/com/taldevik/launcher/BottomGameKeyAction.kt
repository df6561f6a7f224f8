/*
 * Wraps the activity's bottom game key lookup as a function returning a nullable string.
 */
package com.taldevik.launcher

internal class BottomGameKeyAction(private val activity: SessionActivity) : () -> String? {
    override fun invoke() = activity.bottomGameKey()
}
