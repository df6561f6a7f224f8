/*
 * Stores a flag, a coroutine scope, five mutable states, a context and a file, and passes them all
 * to textEditorScreenLambda4 on every call.
 */
package com.taldevik.launcher.files

import android.content.Context
import androidx.compose.runtime.MutableState
import java.io.File
import kotlinx.coroutines.CoroutineScope

/** Callback that forwards its captured scope, states, context and file. */
class TextEditorScreenSyntheticLambda4(
    val flag: Boolean,
    val scope: CoroutineScope,
    val firstState: MutableState<*>,
    val secondState: MutableState<*>,
    val thirdState: MutableState<*>,
    val fourthState: MutableState<*>,
    val context: Context,
    val file: File,
    val fifthState: MutableState<*>
) : () -> Any? {
    override fun invoke(): Any? {
        // Arguments are passed by position, so their order here decides which parameter each one
        // fills.
        return textEditorScreenLambda4(flag, scope, firstState, secondState, thirdState, fourthState, context, file, fifthState)
    }
}
