/*
 * Wraps bottomGuidesAction1 as a (String) -> Unit object that keeps the scope, strings, context
 * and the shared lastUrl and loadKey states it needs.
 */
package com.taldevik.launcher.ui

import android.content.Context
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope

internal class BottomGuidesLambda1(private val scope: CoroutineScope, private val folderPicked: String, private val lib: String, private val context: Context, private val needFolder: String, private val lastUrl: MutableState<String>, private val loadKey: MutableIntState) : (String) -> Unit {
    override fun invoke(update: String) {
        // The string received on each call is passed last, after all the captured values.
        bottomGuidesAction1(scope, folderPicked, lib, context, needFolder, lastUrl, loadKey, update)
    }
}
