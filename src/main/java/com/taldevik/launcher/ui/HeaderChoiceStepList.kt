/*
 * Lists one StepChoice per option, in order, and marks the one equal to current as selected. Each
 * choice's modifier comes from stepAsk.stepItem with its index. Only the current option adds
 * stepAsk.first, so focus starts there. If no option equals current, no choice gets that
 * requester. A click calls onPick with the stored context and the option, then Steps.fold().
 */
package com.taldevik.launcher.ui

import android.content.Context
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.focusRequester

/** One choice per option; the current option takes the step's first focus, and
 *  picking an option calls [onPick] and folds the steps. */
internal class HeaderChoiceStepList(
    private val options: List<String>,
    private val label: @Composable (String) -> String,
    private val current: String,
    private val stepAsk: StepOutScope,
    private val onPick: (Context, String) -> Unit,
    private val ctx: Context,
) {
    @Composable
    fun invoke(stepList: ColumnScope) =
        stepList.run {
            // Duplicate strings equal to current would each be marked selected and each get
            // stepAsk.first.
            options.forEachIndexed { i, o ->
                StepChoice(
                    text = label(o),
                    selected = o == current,
                    open = stepAsk.open,
                    modifier = stepAsk.stepItem(Modifier.fillMaxWidth(), i)
                        .then(if (o == current) Modifier.focusRequester(stepAsk.first) else Modifier),
                    onClick = { onPick(ctx, o); Steps.fold() }
                )
            }
        }
}
