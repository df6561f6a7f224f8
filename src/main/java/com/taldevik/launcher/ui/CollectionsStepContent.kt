/*
 * Fills a step screen with a title and a list of collection choices, both driven by the same
 * StepOutScope.
 */
package com.taldevik.launcher.ui

import android.content.Context

import androidx.compose.runtime.Composable

internal class CollectionsStepContent(
    internal val title: String,
    internal val choices: List<Pair<String, String>?>,
    internal val selectedId: String?,
    internal val allLabel: String,
    internal val gameJolt: Boolean,
    internal val context: Context
) {
  @Composable
  operator fun invoke(p1: StepOutScope) {
    p1.StepTitle(title)
    // The scope is passed into CollectionsStepList so the list items share this step's focus
    // requester and open state, and the StepList receiver becomes the column scope of the list.
    StepList { CollectionsStepList(choices, selectedId, allLabel, p1, gameJolt, context)(this) }
  }
}
