package com.taldevik.launcher.ui

import com.taldevik.launcher.stores.GameFacts
import com.taldevik.launcher.stores.Lookup

/** A game's scores: the outcome of one Metacritic and one HowLongToBeat lookup. */
class GameScores(
    val metacritic: Lookup<GameFacts.Metacritic>,
    val hltb: Lookup<GameFacts.Hltb>,
)
