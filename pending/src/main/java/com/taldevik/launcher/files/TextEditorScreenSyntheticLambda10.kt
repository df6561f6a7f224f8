/*
 * Stores a flag, an action and three mutable states, and passes them to textEditorScreenLambda10
 * each time it is called.
 */
package com.taldevik.launcher.files

import androidx.compose.runtime.MutableState

/** Callback that forwards its captured flag, action and states. */
class TextEditorScreenSyntheticLambda10(
    val flag: Boolean,
    val action: () -> Unit,
    val firstState: MutableState<*>,
    val secondState: MutableState<*>,
    val thirdState: MutableState<*>
) : () -> Any? {
    override fun invoke(): Any? {
        // The result of that call is returned as is.
        return textEditorScreenLambda10(flag, action, firstState, secondState, thirdState)
    }
}
