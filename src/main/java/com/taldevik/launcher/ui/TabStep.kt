package com.taldevik.launcher.ui

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.withFrameNanos

/** Keeps moving focus to the rail entry [key] for up to 60 frames, while the
 * tab step [since] is still current and [owner] is still the selected page. */
internal suspend fun runTabStep(
	since: Int,
	owner: String,
	pageKeyNow: State<String>,
	ownPage: String,
	frontFocus: FrontFocus,
	key: String,
	selectedState: MutableState<String>,
) {
	var reachedOwnPage = false
	// Gives up after 60 frames, about one second at 60 Hz.
	repeat(60) {
		// Waiting a frame first lets the page and rail lay out before each check.
		withFrameNanos {}
		// Stop once another tab step has started or the selected page changed.
		if (MainTabSteps.otherKeys != since || selectedState.value != owner) {
			return@runTabStep
		}
		// Stop once the page has reached ownPage and then moved off it again.
		val atIntent = pageKeyNow.value == ownPage
		// Once ownPage has been seen this stays true, so only leaving it afterwards ends the loop.
		reachedOwnPage = reachedOwnPage || atIntent
		if (reachedOwnPage && !atIntent) {
			return@runTabStep
		}
		// Request focus only while the entry doesn't hold it yet; failures are ignored.
		if (frontFocus.focusedRail != key) {
			runCatching {
				frontFocus.railFor(key).requestFocus()
			}
		}
	}
}
