/*
 * Wraps a settingsWidgets36 call as a one-argument function on a semantics receiver. The captured
 * values are applied to whichever receiver the function is given.
 */
package com.taldevik.launcher.ui

import androidx.compose.runtime.State
import androidx.compose.ui.semantics.SemanticsPropertyReceiver
import androidx.compose.ui.unit.LayoutDirection

internal class SettingsWidgetsLambda36(
    private val `$role`: String,
    private val `$enabled`: Int,
    private val `$value`: kotlin.ranges.IntRange,
    private val `$subtitle`: String,
    private val `$valueText`: Boolean,
    private val `$layoutDirection$delegate`: State<LayoutDirection>,
    private val `$enabled$inlined`: Int,
) : Function1<SemanticsPropertyReceiver?, kotlin.Unit?> {
  override operator fun invoke(p: SemanticsPropertyReceiver?): kotlin.Unit? {
    // The layout-direction State object itself is passed rather than its value, so the direction
    // is read only when settingsWidgets36 runs, not when this object is built.
    return settingsWidgets36(
      `$role` = `$role`,
      `$enabled` = `$enabled`,
      `$value` = `$value`,
      `$subtitle` = `$subtitle`,
      `$valueText` = `$valueText`,
      `$layoutDirection$delegate` = `$layoutDirection$delegate`,
      `$enabled$inlined` = `$enabled$inlined`,
      `$receiver` = p,
    )
  }
}
