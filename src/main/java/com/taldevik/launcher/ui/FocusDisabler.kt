/*
 * Makes any element given these focus properties unable to take focus.
 */
package com.taldevik.launcher.ui

import androidx.compose.ui.focus.FocusProperties

class FocusDisabler : (FocusProperties) -> Unit {
    override fun invoke(properties: FocusProperties) {
        properties.canFocus = false
    }
}
