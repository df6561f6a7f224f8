package com.taldevik.launcher

import java.io.File

/** Exports HUD diagnostics and returns the resulting file. */
internal class SessionHudDiagnosticsExport(private val activity: SessionActivity) {
  /**
   * The returned file comes straight from the HUD (null when the export failed); nothing here checks it.
   */
  fun run(): File? = activity.hud.exportDiagnostics()
}
