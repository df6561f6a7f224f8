package com.taldevik.launcher.ui

import android.content.Context
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.res.stringResource
import com.taldevik.launcher.R
import com.taldevik.launcher.storage.StorageState
import com.taldevik.launcher.storage.SystemCacheUsage

/*
 * KURZBESCHREIBUNG:
 *   Der Cache-Leeren-Knopf als Klasse.
 * PARAMETER: ctx/busy/usage → Kontext, Rechner-Sperre, der Eintrag.
 * RÜCKGABE: der Knopf als EIGENE Composable-Klasse.
 */
class SystemCacheClearButton(
  private val busy: Boolean,
  private val ctx: Context,
  private val usage: SystemCacheUsage,
) {
  @Composable
  fun Content() {
    // Clicking clears at once, with no confirmation step, and passes only usage.kind. The callback
    // is rebuilt when ctx or usage changes.
    SecondaryButton(
      label = stringResource(R.string.storage_clear),
      enabled = !busy,
      true,
      onClick = remember(ctx, usage) { { StorageState.clearSystemCache(ctx, usage.kind) } },
    )
  }
}
