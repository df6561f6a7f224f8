package com.taldevik.launcher.ui

import android.content.Context
import androidx.annotation.StringRes

/**
 * One searchable setting: the [place] it lives in, its [title], the group it sits [within], the
 * Settings [section] that holds it, or for a rail tab the [tabRoute] that opens it. [keywords]
 * match besides the visible names. [developer] entries need developer tools on; [frost] entries
 * are only listed for the frosted background.
 */
internal class SettingsEntry(
    val place: SettingsPlace,
    @StringRes val title: Int,
    @StringRes val within: Int? = null,
    val section: SettingsSection? = null,
    val keywords: List<String> = emptyList(),
    val tabRoute: String? = null,
    val developer: Boolean = false,
    val frost: Boolean = false,
) {
    /** The rail tab the entry opens, if any. */
    val tab: String? get() = tabRoute

    /** The breadcrumb: place, group (or section), then the title. */
    fun path(context: Context): List<String> = listOfNotNull(
        context.getString(place.title),
        (within ?: section?.title)?.let(context::getString),
        context.getString(title),
    )

    /** True when every word of [query] is found in the breadcrumb or the keywords. */
    fun matches(context: Context, query: String): Boolean {
        val words = query.trim().split(Regex("\\s+")).filter { it.isNotEmpty() }
        if (words.isEmpty()) return false
        val haystack = (path(context) + keywords).joinToString(" ")
        return words.all { haystack.contains(it, ignoreCase = true) }
    }
}
