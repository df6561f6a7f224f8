/*
 * Lists the collection choices for one step. The list marks the one matching selectedId, and a
 * click stores the choice with the Game Jolt or the itch collection settings and then folds the
 * steps.
 */
package com.taldevik.launcher.ui

import android.content.Context

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.focusRequester

import com.taldevik.launcher.stores.gamejolt.GameJoltCollections
import com.taldevik.launcher.stores.itch.ItchCollections

internal class CollectionsStepList(
    internal val choices: List<Pair<String, String>?>,
    internal val selectedId: String?,
    internal val allLabel: String,
    internal val scope: StepOutScope,
    internal val gameJolt: Boolean,
    internal val context: Context
) {
  @Composable
  operator fun invoke(p1: ColumnScope) {
    // A null choice stands for all collections.
    choices.forEachIndexed { index: Int, pair: Pair<String, String>? ->
      val selected: Boolean = (pair?.first == selectedId)
      // Only a selected row gets scope.first as its focus requester, so focus on open lands on the
      // current choice. The remembered click lambda is rebuilt only when gameJolt, context or the
      // pair changes.
      StepChoice(pair?.second ?: allLabel, modifier = scope.stepItem(Modifier.fillMaxWidth(), index).then(if (selected) Modifier.focusRequester(focusRequester = scope.first) else Modifier), selected = selected, open = scope.open, onClick = remember(gameJolt, context, pair) {
        { ->
          if (gameJolt) {
            GameJoltCollections.select(context, pair?.first)
          } else {
            ItchCollections.select(context, pair?.first)
          }
          // Folding happens after the selection is saved, so the step closes on the new choice.
          Steps.fold()
        } })
    }
  }
}
