package com.taldevik.launcher.ui

import android.content.Context

import com.taldevik.launcher.frontend.Library
import com.taldevik.launcher.frontend.SoundtrackIndex

import kotlinx.coroutines.CoroutineScope

/**
 * Builds the track hits for the track picker dialog from the given games via
 * [SoundtrackIndex].
 */
internal class TrackPickerHitsBuilder(
    private val ctx: Context,
    private val games: List<Library.SteamGame>,
) {
    /**
     * Runs in the caller's coroutine. Each call rebuilds the hits from ctx and games, and nothing
     * is kept between calls.
     */
    suspend operator fun invoke(scope: CoroutineScope): List<SoundtrackIndex.Hit> =
        SoundtrackIndex.build(ctx, games)
}
