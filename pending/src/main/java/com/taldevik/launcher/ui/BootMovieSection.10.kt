package com.taldevik.launcher.ui

import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.focus.onFocusChanged
import androidx.compose.ui.input.InputMode
import androidx.compose.ui.platform.LocalInputModeManager
import androidx.compose.ui.res.stringResource
import com.taldevik.launcher.R
import com.taldevik.launcher.session.SteamDeckRepo

@Composable
private fun repoInfo(post: SteamDeckRepo.Post): String = buildList {
    add(post.author)
    add("♥ ${post.likes}")
    add("⇩ ${post.downloads}")
    // Zero or negative lengths are left out.
    if (post.seconds > 0) add(stringResource(R.string.boot_movie_seconds, post.seconds))
}.filter { it.isNotEmpty() }.joinToString(" · ")

@Composable
private fun RepoAction(
    installed: Boolean, inUse: Boolean, progress: Int?, isBusy: Boolean, modifier: Modifier,
    onInstall: () -> Unit, onUse: () -> Unit, focusOnStart: Boolean = false,
) {
    val restore = remember { FocusRequester() }
    // A plain array instead of state, so focus changes do not trigger recomposition; the effect
    // reads the latest value.
    val inRow = remember { booleanArrayOf(false) }
    // Pending focus restore: 1 after install, 2 after use, 3 on start, 0 when none.
    var pendingFocus by remember { mutableIntStateOf(if (focusOnStart) 3 else 0) }
    val inputMode = LocalInputModeManager.current

    // Keyed on whether progress exists, not its value, so each percentage tick does not restart
    // the focus attempt.
    LaunchedEffect(installed, inUse, isBusy, progress != null, pendingFocus) {
        if (pendingFocus == 0) return@LaunchedEffect
        // Focus is restored only in keyboard mode; touch input drops the request.
        if (inputMode.inputMode != InputMode.Keyboard) {
            pendingFocus = 0
            return@LaunchedEffect
        }
        focusWithinFrames({ inRow[0] }) { restore }
        when (pendingFocus) {
            // Install and use swap which button is shown, so the pending request stays set and
            // retries on the next key change until the new button holds focus.
            1 -> if (installed && inRow[0]) pendingFocus = 0
            2 -> if (inUse && inRow[0]) pendingFocus = 0
            3 -> pendingFocus = 0
        }
    }

    // Every branch shares this modifier, so the requester still works after the button changes.
    val onRow = modifier
        .focusRequester(restore)
        .onFocusChanged { inRow[0] = it.hasFocus || it.isFocused }
    when {
        inUse -> SecondaryButton(stringResource(R.string.boot_movie_in_use), filled = true, modifier = onRow, onClick = {})
        installed -> SecondaryButton(
            text = stringResource(R.string.boot_movie_repo_use),
            filled = true,
            modifier = onRow,
            onClick = remember(onUse) {
                {
                    pendingFocus = 2
                    onUse()
                }
            },
        )
        else -> SecondaryButton(
            text = progress?.let { stringResource(R.string.boot_movie_converting, it) } ?: stringResource(R.string.boot_movie_repo_install),
            enabled = !isBusy,
            filled = true,
            modifier = onRow,
            onClick = remember(onInstall) {
                {
                    pendingFocus = 1
                    onInstall()
                }
            },
        )
    }
}
