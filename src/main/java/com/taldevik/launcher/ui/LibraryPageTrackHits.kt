/*
 * Builds the soundtrack index from state.soundtracks on every call and keeps hits from the chosen
 * store that match the query.
 */
package com.taldevik.launcher.ui

import android.content.Context
import com.taldevik.launcher.frontend.SoundtrackIndex
import com.taldevik.launcher.frontend.SoundtrackTracks

/**
 * Duplicates by path keep the first hit. Results sort by query rank, then case-insensitive title,
 * capped at 100.
 */
private fun trackHits(ctx: Context, state: FrontEndState, source: String, q: String): List<SoundtrackIndex.Hit> =
    SoundtrackIndex
        .build(ctx, state.soundtracks)
        .filter { hit ->
            (source == "all" || hit.game.source == source) &&
                SoundtrackTracks.matches(q, hit.ref.title, hit.ref.artist, hit.ref.album)
        }.distinctBy { hit -> hit.ref.path }
        .sortedWith(
            compareBy(
                { hit -> SoundtrackTracks.rank(q, hit.ref.title) },
                { hit -> hit.ref.title.lowercase() },
            ),
        ).take(100)
