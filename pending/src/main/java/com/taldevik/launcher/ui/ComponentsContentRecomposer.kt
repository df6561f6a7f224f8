/*
 * Packs every argument of a components-content composable call into one object so the call can be
 * run again later with a fresh Composer. The constructor keeps the values as they were when the
 * object was built. invoke passes them unchanged to recomposeComponentsContent, together with the
 * Composer and change flags it receives. Nothing is recomputed or checked here, so every later run
 * sees the same snapshot, lists and callbacks as the first.
 */
package com.taldevik.launcher.ui

import androidx.compose.runtime.Composer
import com.taldevik.launcher.session.ComponentsManager

/**
 * Implements the (Composer, Int) function type, so an instance can be passed wherever Compose
 * expects a block that takes a Composer and change bits.
 */
internal class ComponentsContentRecomposer constructor(
  private val snapshot: ComponentsManager.Snapshot,
  private val titles: List<String>,
  private val initialIndex: Long,
  private val selectTitle: String?,
  private val dialogTitle: String?,
  private val enabled: Boolean,
  private val selectMessage: String?,
  private val data: Map<String, String?>,
  private val onSelect: (String?) -> Unit,
  private val onToggle: (Boolean) -> Unit,
  private val onRemove: (String?) -> Unit,
  private val onDefaultChange: (String?) -> Unit,
  private val onReset: () -> Unit,
  private val onResetGpuDefault: (String?) -> Unit,
  private val onResetGpuAuto: (Boolean) -> Unit,
  private val onOptionChange: (String?) -> Unit,
  private val onConfirm: () -> Unit,
  private val onCancel: () -> Unit,
  private val onDismiss: () -> Unit,
  private val resetOptions: List<Pair<String, String?>>,
  private val dxvkBaseline: String?,
  private val aribTitle: String?,
  private val onToggleDxr: (Boolean) -> Unit,
  private val dialogsItems: Boolean,
  private val dialogsProton: GpuDriversState,
  private val drivers: GpuDriversActions,
  private val wrappers: ProtonsState,
  private val inputStyles: ProtonsActions,
  private val inputProfiles: (String, String?) -> Unit,
  private val ip: Int,
  private val iViewportEntry: Int,
  private val iViewportExit: Int,
  private val i2Statics: Int
) : (Composer, Int) -> Unit {
  /**
   * The argument order must match recomposeComponentsContent's parameter list exactly. The four
   * trailing Int fields go through untouched, just before composer and changed.
   */
  override fun invoke(composer: Composer, changed: Int): Unit = recomposeComponentsContent(snapshot, titles, initialIndex,
      selectTitle, dialogTitle, enabled, selectMessage, data, onSelect, onToggle, onRemove,
      onDefaultChange, onReset, onResetGpuDefault, onResetGpuAuto, onOptionChange, onConfirm,
      onCancel, onDismiss, resetOptions, dxvkBaseline, aribTitle, onToggleDxr, dialogsItems,
      dialogsProton, drivers, wrappers, inputStyles, inputProfiles, ip, iViewportEntry,
      iViewportExit, i2Statics, composer, changed)
}
