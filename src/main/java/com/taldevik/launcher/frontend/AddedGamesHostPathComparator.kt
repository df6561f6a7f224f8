/*
 * Orders pairs by descending length of their second string, so "/a/b" sorts before "/a".
 */
package com.taldevik.launcher.frontend

class AddedGamesHostPathComparator : java.util.Comparator<Pair<*, String>> {
  override fun compare(
    o1: Pair<*, String>,
    o2: Pair<*, String>,
  ): Int = compareValues(o2.second.length, o1.second.length)
}
