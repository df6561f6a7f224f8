package com.taldevik.launcher.stores

/** Facts about a game that come from outside its store: its Metacritic score and its
 *  HowLongToBeat times. */
object GameFacts {
    /** A Metacritic score (0–100) and the page it links to. */
    data class Metacritic(val score: Int, val url: String)

    /** HowLongToBeat times in seconds (0 when unknown) and the page they link to. */
    data class Hltb(val main: Int, val mainExtra: Int, val completionist: Int, val url: String)
}
