package com.taldevik.launcher.ui

import android.content.Context
import android.net.Uri

/**
 * Writes [text] to the document at [uri] in truncate-write mode ("wt"); false if no stream could
 * be opened or the write failed.
 */
internal suspend fun saveText(
    context: Context,
    uri: Uri,
    text: String,
): Boolean = runCatching {
    // "wt" truncates, so shorter text leaves no old bytes behind; a null stream or a thrown error
    // yields false.
    context.contentResolver.openOutputStream(uri, "wt")?.use { stream ->
        stream.write(text.toByteArray(Charsets.UTF_8))
    } != null
}.getOrDefault(false)
