/*
 * Captures every argument of one driverPageContent call, values and callbacks alike, so the call
 * can be replayed later as a function of a Composer and an Int. Nothing is computed here, and each
 * invoke passes the stored fields back unchanged.
 */
package com.taldevik.launcher.ui

import androidx.compose.runtime.Composer

// Lambda implementation for Function2 synthetic call site
class DriverPageContentLambda(
  val title: String,
  val subtitle: String,
  val rows: List<DriverRow>,
  val selected: String,
  val downloads: List<DownloadRow>,
  val status: String,
  val busy: Boolean,
  val message: String,
  val size: Long,
  val refreshing: Boolean,
  val onSelect: (String) -> Unit,
  val onDownload: (String) -> Unit,
  val onRefresh: () -> Unit,
  val onRemove: (DriverRow) -> Unit,
  val onBack: () -> Unit,
  val onConfirm: () -> Unit,
  val onDismiss: () -> Unit,
  val changed: Int,
  val changed1: Int,
  val defaults: Int,
) : Function2<Composer, Int, Unit> {
  /**
   * The composer and flags are not stored; each invocation supplies its own, so every replay runs
   * against the Composer the caller passes in.
   */
  override fun invoke(composer: Composer, flags: Int) {
    // Argument order must match driverPageContent's parameter list exactly; changed, changed1 and
    // defaults are forwarded as captured, just ahead of the fresh composer and flags.
    driverPageContent(
      this.title,
      this.subtitle,
      this.rows,
      this.selected,
      this.downloads,
      this.status,
      this.busy,
      this.message,
      this.size,
      this.refreshing,
      this.onSelect,
      this.onDownload,
      this.onRefresh,
      this.onRemove,
      this.onBack,
      this.onConfirm,
      this.onDismiss,
      this.changed,
      this.changed1,
      this.defaults,
      composer,
      flags,
    )
  }
}
