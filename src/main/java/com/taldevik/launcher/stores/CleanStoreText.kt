package com.taldevik.launcher.stores

import android.text.Html

/** Store description text as plain text: tags dropped, entities decoded, blank runs folded. */
fun cleanStoreText(text: String?): String {
    if (text.isNullOrBlank()) return ""
    val withBreaks = text.replace(Regex("(?i)<br\\s*/?>|</p>|</li>|</h[1-6]>"), "\n")
    val plain = Html.fromHtml(withBreaks, Html.FROM_HTML_MODE_LEGACY).toString()
    return plain.replace('\u00A0', ' ')
        .lines().joinToString("\n") { it.trim().replace(Regex("[ \\t]+"), " ") }
        .replace(Regex("\n{3,}"), "\n\n")
        .trim()
}

@JvmName("cleanStoreTextOf")
fun String?.cleanStoreText(): String = cleanStoreText(this)
