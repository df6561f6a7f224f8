/*
 * Orders keys by their mapped installed value, lowercased; a key with no entry compares by itself,
 * case kept.
 */
package com.taldevik.launcher

class SessionActivityScreenEffectsTargetComparator(
    private val installed: kotlin.collections.Map<String, String>,
) : Comparator<String> {
    override fun compare(a: String, b: String): Int {
        val aa = installed[a]?.lowercase() ?: a
        val bb = installed[b]?.lowercase() ?: b
        return compareValues(aa, bb)
    }
}
