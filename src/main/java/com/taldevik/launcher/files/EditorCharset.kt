/*
 * Pairs a display label with a JVM charset name for each of two editor encodings.
 */
package com.taldevik.launcher.files

import java.nio.charset.Charset

enum class EditorCharset(
    val label: String,
    private val charsetName: String,
) {
    UTF8("UTF-8", "UTF-8"),
    GB18030("GB18030", "GB18030"),
    ;

    /**
     * Resolved through Charset.forName on every read, with no caching.
     */
    val charset: Charset
        get() = Charset.forName(charsetName)
}
