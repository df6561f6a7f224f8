package com.taldevik.launcher.ui

import androidx.compose.ui.focus.FocusRequester
import kotlinx.coroutines.CoroutineScope

/*
 * KURZBESCHREIBUNG:
 *   Der Request-Block als benannte Klasse. Fehler beim Fokus-Anfordern werden verschluckt.
 * PARAMETER: cancel → der FocusRequester.
 * RÜCKGABE: —
 */
class FocusRequestAction(private val cancel: FocusRequester) : suspend (CoroutineScope) -> Unit {
  override suspend fun invoke(scope: CoroutineScope) {
    // Any exception from requestFocus is dropped, so a requester not yet attached leaves focus
    // unchanged instead of failing the coroutine.
    runCatching { cancel.requestFocus() }
  }
}
