/*
 * Holds composable lambdas that render a game's Metacritic score and HowLongToBeat time from a
 * Lookup, plus preview bodies that feed sample data to StoreGameFacts. Each renderer narrows the
 * lookup to Lookup.Found and otherwise draws a Placeholder, so Pending and None look identical.
 * The lambdas capture nothing, so each is created once in the object and reused.
 */
package com.taldevik.launcher.ui

import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.taldevik.launcher.R
import com.taldevik.launcher.stores.GameFacts
import com.taldevik.launcher.stores.Lookup

/** Capture-free composable lambdas shared by the store facts views and their previews. */
internal object ComposableSingletonsStoreGameFacts {

    /** Metacritic as a linked line; a placeholder until a score is found. */
    val metacriticLine: @Composable (Lookup<GameFacts.Metacritic>) -> Unit = { lookup ->
        val metacritic = (lookup as? Lookup.Found)?.value
        if (metacritic != null) {
            LineLink(stringResource(R.string.stores_fact_metacritic), metacritic.url) {
                MetacriticBadge(metacritic.score, true)
            }
        } else {
            // Without a found score the line is replaced by a placeholder of BadgeHeight; the
            // capsule form below keeps its frame and uses a fixed 28.dp instead.
            Placeholder(BadgeHeight)
        }
    }

    /** Metacritic as a capsule stat; the badge slot holds a placeholder until a score is found. */
    val metacriticCapsule: @Composable (Lookup<GameFacts.Metacritic>) -> Unit = { lookup ->
        val found = (lookup as? Lookup.Found)?.value
        CapsuleStat(stringResource(R.string.stores_fact_metacritic), found?.url, false) {
            // The capsule is drawn even without a result, with a null URL, so only this value slot
            // changes once the lookup resolves.
            if (found != null) {
                MetacriticBadge(found.score, true)
            } else {
                Placeholder(28.dp)
            }
        }
    }

    /** The first HowLongToBeat run as a capsule stat, labelled with its own name when it has one. */
    val hltbCapsule: @Composable (Lookup<GameFacts.Hltb>) -> Unit = { lookup ->
        val hltb = (lookup as? Lookup.Found)?.value
        val lead = hltb?.let { hltbRuns(it).firstOrNull() }
        CapsuleStat(lead?.second ?: stringResource(R.string.stores_hltb_main), hltb?.url) {
            // lead is the first pair from hltbRuns: first is the time given to hltbTime, second an
            // optional label that otherwise falls back to the main-story string; with no runs, the
            // fallback label and a 40.dp placeholder show.
            if (lead != null) {
                // maxLines = 1 keeps a long formatted time from wrapping inside the capsule.
                Text(
                    text = hltbTime(lead.first),
                    color = MaterialTheme.colorScheme.onBackground,
                    fontSize = 17.sp,
                    fontWeight = FontWeight.Bold,
                    maxLines = 1,
                )
            } else {
                Placeholder(40.dp)
            }
        }
    }

    /**
     * The hero and the facts block read the same previewScores, so both show identical values.
     */
    val previewFullFacts: @Composable () -> Unit = {
        PreviewHero("The Witcher 3: Wild Hunt", previewScores)
        StoreGameFacts("CD PROJEKT RED", "CD PROJEKT RED", "2015-05-19T00:00:00+02:00", previewScores, true)
    }

    /**
     * Both lookups are Pending, driving every renderer's placeholder path, and the date string
     * uses dots rather than dashes.
     */
    val previewPendingFacts: @Composable () -> Unit = {
        val scores = GameScores(Lookup.Pending, Lookup.Pending)
        PreviewHero("Hades", scores)
        StoreGameFacts("Supergiant Games", "Supergiant Games", "2020.09.17", scores, true)
    }

    /**
     * Each case pairs a caption with StoreGameFacts, varying the publisher (differing, empty), the
     * date string format, and each lookup state: Found, Pending and None.
     */
    val previewEdgeCases: @Composable () -> Unit = {
        PreviewCaption("Another studio's publisher; times still coming")
        StoreGameFacts(
            "New World Computing",
            "Ubisoft",
            "1999-02-28",
            GameScores(previewScore(87), Lookup.Pending),
            true,
        )
        PreviewCaption("No times: credits only")
        StoreGameFacts(
            "Mane6",
            "Maximum Entertainment",
            "2022-12-19T16:00:00.000Z",
            GameScores(previewScore(68), Lookup.None),
            true,
        )
        PreviewCaption("Only a main-story time, which the hero shows: credits only")
        StoreGameFacts(
            "Tiny Indie Studio",
            "",
            "2019-11-05",
            GameScores(
                previewScore(42),
                Lookup.Found(GameFacts.Hltb(2400, 0, 0, "https://howlongtobeat.com/")),
            ),
            true,
        )
        PreviewCaption("Epic's no-date placeholder (2099) is not shown")
        StoreGameFacts(
            "Studio",
            "",
            "2099-01-01T00:00:00.000Z",
            GameScores(previewScore(81), Lookup.None),
            true,
        )
    }
}
