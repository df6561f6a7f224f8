package com.taldevik.launcher.ui

import android.content.Context
import androidx.compose.foundation.layout.size
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import com.taldevik.launcher.frontend.AddedGameArt
import java.io.File
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

private fun readCounter(state: MutableIntState): Int = state.intValue

internal fun readSlots(state: MutableState<List<AddedGameArt.SlotState>>): List<AddedGameArt.SlotState> =
  state.value

private fun readSlot(state: MutableState<AddedGameArt.Slot?>): AddedGameArt.Slot? = state.value

private fun readFlag(state: MutableState<Boolean>): Boolean = state.value

internal fun writeFlag(state: MutableState<Boolean>, value: Boolean) {
  state.value = value
}

internal fun readText(state: MutableState<String>): String = state.value

internal fun readRevision(state: MutableIntState): Int = state.intValue

private fun readName(state: MutableState<String>): String = state.value

internal fun readSavingFlag(state: MutableState<Boolean>): Boolean = state.value

internal fun writeSavingFlag(state: MutableState<Boolean>, value: Boolean) {
  state.value = value
}

internal fun readSelection(state: MutableState<Int?>): Int? = state.value

@Suppress("LongParameterList")
private fun onNameChanged(
  displayName: String,
  scope: CoroutineScope,
  savingName: MutableState<Boolean>,
  context: Context,
  targetKey: Int?,
  title: MutableState<String>,
  publisher: MutableState<String>,
  homeToken: MutableIntState,
  committed: String,
) {
  // Only start a save when none is running and the name really changed.
  if (!readSavingFlag(savingName) && committed != displayName.trim()) {
    // The flag is set before the coroutine starts, so a repeated call while this save is still
    // pending sees it and skips.
    writeSavingFlag(savingName, true)
    scope.launch {
      saveArtOnlyEditor(
        committed = committed,
        context = context,
        targetKey = targetKey,
        displayName = displayName,
        title = title,
        publisher = publisher,
        homeToken = homeToken,
        savingName = savingName,
      )
    }
  }
}

/**
 * The slot is cleared before the action runs, so the action sees it as null.
 */
private fun (() -> Unit).clearSlotAndRun(slot: MutableState<AddedGameArt.Slot?>) {
  writeSlot(slot, null)
  this()
}

/**
 * The counter is incremented before the action runs.
 */
private fun (() -> Unit).bumpCounterThenRun(counter: MutableIntState) {
  writeCounter(counter, readCounter(counter) + 1)
  invoke()
}

private fun (() -> Unit).clearFlagAndRun(flag: MutableState<Boolean>) {
  writeFlag(flag, false)
  this()
}

private fun (() -> Unit).bumpRevisionThenRun(revision: MutableIntState) {
  writeCounter(revision, readCounter(revision) + 1)
  this()
}

@Composable
private fun rememberLogoPosition(target: ArtTarget?, positionRevision: Int): LoadedPosition? {
  // The application context is captured for the IO load so the coroutine holds no activity
  // reference.
  val context = LocalContext.current.applicationContext
  // Keyed on target, so switching targets resets to null instead of showing the previous target's
  // position.
  val position = remember(target) { mutableStateOf<LoadedPosition?>(null) }
  // Reruns when the target changes or when positionRevision changes, so bumping the revision
  // forces a reload for the same target.
  LaunchedEffect(target, positionRevision) {
    writeLogoPosition(
      position,
      target?.let { withContext(Dispatchers.IO) { loadLogoPosition(it, context) } },
    )
  }
  // Null until the first load finishes, and always null when target is null.
  return readLogoPosition(position)
}

private fun readLogoPosition(state: MutableState<LoadedPosition?>): LoadedPosition? = state.value

@Suppress("LongParameterList") // Every parameter is a distinct dialog input.
@Composable
private fun LogoPositionHost(
  target: ArtTarget?,
  slots: List<AddedGameArt.SlotState>,
  logoPosition: LoadedPosition,
  onDismiss: () -> Unit,
  onReset: () -> Unit,
  onStartFresh: () -> Unit,
) {
  LogoPositionDialog(
    target = target,
    background = slots.findSlotFile(AddedGameArt.Slot.BACKGROUND)
      ?: slots.findSlotFile(AddedGameArt.Slot.WIDE),
    foreground = slots.findSlotFile(AddedGameArt.Slot.LOGO),
    initialValue = logoPosition.value,
    onDismiss = onDismiss,
    onReset = onReset,
    onStartFresh = onStartFresh,
  )
}

/**
 * The first matching slot wins; later duplicates are ignored.
 */
private fun List<AddedGameArt.SlotState>.findSlotFile(slot: AddedGameArt.Slot): File? =
  firstOrNull { it.slot == slot }?.file

@Composable
internal fun Loading() {
  CircularProgressIndicator(modifier = Modifier.size(14.dp), strokeWidth = 2.dp)
}
