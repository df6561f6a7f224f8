/*
 * Wraps one call to exePickerDialogLambda as a (Composer, Int) function object, the shape Compose
 * uses to invoke composable content. It holds an icon, label, description, four flags, a focus
 * requester, a click callback and two ints, and forwards them unchanged.
 */
package com.taldevik.launcher.ui

import androidx.compose.runtime.Composer
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.graphics.vector.ImageVector

class ExePickerDialogLambda7(
    val vector: ImageVector,
    val label: String,
    val description: String,
    val isSelected: Boolean,
    val isEnabled: Boolean,
    val isChecked: Boolean,
    val isFocused: Boolean,
    val requester: FocusRequester,
    val onClick: Function0<Unit>,
    val first: Int,
    val second: Int,
) : Function2<Composer, Int, Unit> {
    /**
     * The caller's composer and int are appended after the captured arguments, so each invocation
     * renders with the fixed captured values.
     */
    override fun invoke(composer: Composer, i: Int) {
        exePickerDialogLambda(
            vector,
            label,
            description,
            isSelected,
            isEnabled,
            isChecked,
            isFocused,
            requester,
            onClick,
            first,
            second,
            composer,
            i
        )
    }
}
