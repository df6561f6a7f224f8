/*
 * Renders a section title whose text is the content_also_in string with the emulator's name filled
 * in, with null as the second argument.
 */
package com.taldevik.launcher.ui

import androidx.compose.runtime.Composable
import androidx.compose.ui.res.stringResource
import com.taldevik.launcher.R
import com.taldevik.launcher.frontend.Library

// Marks the start of the other-emulator section.
internal class AlsoInTitle(
    private val emulator: Library.Emulator,
) : @Composable () -> Unit {
    @Composable
    override fun invoke() {
        SectionTitle(
            stringResource(R.string.content_also_in, emulator.name),
            null,
        )
    }
}
