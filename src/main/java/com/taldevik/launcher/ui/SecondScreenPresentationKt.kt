@file:JvmName("SecondScreenPresentationKt")

package com.taldevik.launcher.ui

import androidx.compose.runtime.staticCompositionLocalOf

import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider

import com.taldevik.launcher.input.SecondScreenMode

/** Whether this second-screen mode shows a bar (every mode but NONE, MENU and DESKTOP). */
public inline val SecondScreenMode.hasBar: Boolean
  get() = this != SecondScreenMode.NONE && this != SecondScreenMode.MENU && this != SecondScreenMode.DESKTOP

/** True inside a presentation window (a second screen's window), false elsewhere. */
val LocalPresentationWindow = staticCompositionLocalOf { false }

/** Marks [content] as rendered in a presentation window via [LocalPresentationWindow]. */
@Composable
private fun PresentationWindows(content: @Composable () -> Unit) {
  // Every composable inside content, however deeply nested, reads LocalPresentationWindow as true;
  // outside this provider it reads its default.
  CompositionLocalProvider(LocalPresentationWindow provides true) { content() }
}
