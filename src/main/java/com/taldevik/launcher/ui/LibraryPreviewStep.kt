package com.taldevik.launcher.ui

import androidx.compose.runtime.Composable

// The library-preview step: a title over the list of preview choices.

internal fun interface LibraryPreviewStep {
    @Composable
    operator fun StepOutScope.invoke()
}

internal fun LibraryPreviewStep(
    title: String,
    states: List<Pair<LibraryPreview, Int>>,
) = LibraryPreviewStep {
    // Kept because StepList gives its own receiver, and the inner list still needs this step's
    // scope.
    val scope = this
    StepTitle(title)
    StepList {
        with(LibraryPreviewStepList(states, scope)) { invoke() }
    }
}
