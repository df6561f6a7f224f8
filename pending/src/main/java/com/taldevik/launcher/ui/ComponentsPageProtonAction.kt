/*
 * Wraps a proton action as a no-argument callback. The constructor captures the context, the
 * proton, three state maps and the color values, and invoke hands them all to runProtonAction in
 * constructor order.
 */
package com.taldevik.launcher.ui

import android.content.Context
import androidx.compose.material3.ColorScheme
import androidx.compose.runtime.snapshots.SnapshotStateMap
import com.taldevik.launcher.session.ComponentsManager
import java.util.HashMap

internal class ComponentsPageProtonAction constructor(
  private val prefix: String?,
  private val context: Context,
  private val application: String?,
  private val runtime: ComponentsManager.Proton,
  private val value: (Int) -> Unit,
  private val packageManager: String?,
  private val contextNoncaptureVersion: HashMap<String?, String?>,
  private val includedBundles: SnapshotStateMap<String?, Long?>,
  private val lastPrecompileRunAt: SnapshotStateMap<String?, Long?>,
  private val mostRecentPrecompileDone: SnapshotStateMap<String?, Long?>,
  private val captureVersions: ColorScheme,
  private val arguments: Palette
) : () -> Unit {
  override fun invoke(): Unit {
    // The three SnapshotStateMap fields are references to shared maps, so any writes
    // runProtonAction makes to them reach composables that read the same maps.
    runProtonAction(prefix, context, application, runtime,
        value, packageManager, contextNoncaptureVersion, includedBundles, lastPrecompileRunAt,
        mostRecentPrecompileDone, captureVersions, arguments)
  }
}
