package com.taldevik.launcher.ui

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.res.stringResource

/**
 * The library-preview choices as rows in the step list. Picking one sets the
 * preview and folds the steps; the first row carries the scope's focus requester.
 */
internal fun interface LibraryPreviewStepList {
    @Composable
    operator fun ColumnScope.invoke()
}

internal fun LibraryPreviewStepList(
    states: List<Pair<LibraryPreview, Int>>,
    scope: StepOutScope,
) = LibraryPreviewStepList {
    // Each pair is a preview and the string resource id of its label. An empty list draws no rows,
    // so nothing carries scope.first.
    states.forEachIndexed { i, (state, label) ->
        StepChoice(
            text = stringResource(label),
            modifier = with(scope) {
                // stepItem needs the row index and the step scope as receiver, so the modifier is
                // built inside with(scope).
                Modifier.fillMaxWidth().stepItem(i).let {
                    // Only the first row is parked on at arrival.
                    if (i == 0) it.focusRequester(scope.first) else it
                }
            },
            selected = DevPreview.library == state,
            open = scope.open,
            onClick = remember(state) {
                {
                    // Sets the preview before folding. The lambda is remembered per state, so it
                    // is rebuilt only when a row's state changes.
                    DevPreview.library = state
                    Steps.fold()
                }
            },
        )
    }
}
