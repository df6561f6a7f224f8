/*
 * Fills one step of the step-out UI. Run with the StepOutScope as receiver, it shows the title and
 * then builds a HeaderChoiceStepList inside the step's list, passing the same scope so the choices
 * can use its open state and focus requester.
 */
package com.taldevik.launcher.ui

import android.content.Context
import androidx.compose.runtime.Composable

/** Step shown by [HeaderChoiceButton]: its title followed by the option list. */
internal class HeaderChoiceStepContent(
    private val title: String,
    private val options: List<String>,
    private val label: @Composable (String) -> String,
    private val current: String,
    private val onPick: (Context, String) -> Unit,
    private val ctx: Context,
) {
    @Composable
    fun invoke(stepAsk: StepOutScope) =
        stepAsk.run {
            StepTitle(title)
            StepList {
                // Here `this` is the list's ColumnScope. A fresh HeaderChoiceStepList is created
                // on each composition of this block.
                HeaderChoiceStepList(options, label, current, stepAsk, onPick, ctx).invoke(this)
            }
        }
}
