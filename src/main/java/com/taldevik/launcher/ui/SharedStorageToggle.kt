package com.taldevik.launcher.ui

import android.content.Context
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.res.stringResource
import com.taldevik.launcher.R
import com.taldevik.launcher.session.SessionPrefs

/*
 * KURZBESCHREIBUNG:
 *   Der Schalter "Gemeinsamen Speicher mounten" als benanntes Composable.
 *   PARAMETER: ctx → Kontext zum Speichern der Einstellung; on → Zustand des Schalters.
 *   RÜCKGABE: der Schalter als EIGENE Composable-Klasse.
 */
class SharedStorageToggle(
  private val ctx: Context,
  private val on: MutableState<Boolean>,
) {
  @Composable
  fun Content() {
    val checked = on.value
    // The callback is kept across recompositions and rebuilt only when ctx changes.
    ToggleSwitch(
      checked = checked,
      label = stringResource(R.string.storage_shared_mount),
      modifier = Modifier.testTag("setting-shared-storage"),
      onToggle = remember(ctx) {
        { v ->
          SessionPrefs.setMountSharedStorage(ctx, v)
          // The setting is saved before the state changes. The switch reads checked from on.value,
          // so it moves only after this line runs.
          on.value = v
        }
      },
    )
  }
}
