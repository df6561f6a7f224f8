/*
 * Packs one entry's icon, texts, state flags, focus requester, click callback and position into an
 * object that Compose can call as a composable body. Each call hands them on to ExePickerContent.
 */
package com.taldevik.launcher.ui

import androidx.compose.runtime.Composer
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.graphics.vector.ImageVector

/**
 * Every value is fixed at construction, so each invocation draws the same entry.
 */
class ExePickerDialogLambda(
    private val vector: ImageVector, private val text: String, private val description: String,
    private val selected: Boolean, private val enabled: Boolean, private val hidden: Boolean,
    private val focused: Boolean,
    private val focusRequester: FocusRequester,
    private val onClick: () -> Unit,
    private val index: Int,
    private val count: Int,
) : (Composer, Int) -> Unit {
    /**
     * The Composer and the changed-flags integer from the caller are passed as composer and
     * changed.
     */
    override fun invoke(p1: Composer, p2: Int) = ExePickerContent(
        vector, text, description, selected, enabled, hidden,
        focused = focused, focusRequester = focusRequester,
        onClick = onClick,
        index = index, count = count, composer = p1, changed = p2)
}
