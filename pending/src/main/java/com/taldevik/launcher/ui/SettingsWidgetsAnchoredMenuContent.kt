/*
 * Binds a column scope and a focus requester to a composable content lambda so it can run as a
 * no-argument composable, reusing the same pair on every call.
 */
package com.taldevik.launcher.ui

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.runtime.Composable
import androidx.compose.ui.focus.FocusRequester

internal class AnchoredMenuContent(
    private val `$content`: @Composable ColumnScope.(firstItemFocus: FocusRequester) -> Unit,
    private val `$column`: ColumnScope,
    private val `$firstItemFocus`: FocusRequester,
) :
    @Composable
    Function0<kotlin.Unit> {
  @Composable override operator fun invoke(): Unit{`$content`.invoke(`$column`, `$firstItemFocus`)}
}
