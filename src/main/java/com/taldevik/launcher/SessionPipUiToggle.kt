/*
 * Forwards the compact flag to the activity's PiP UI display.
 */
package com.taldevik.launcher

/** Switches PiP UI presentation. */
internal class SessionPipUiToggle(private val activity: SessionActivity) : (Boolean) -> Unit {
  override fun invoke(compact: Boolean) {
    activity.showPipUi(compact)
  }
}
