/*
 * Bundles decoded text with its EditorCharset and a lossy flag.
 */
package com.taldevik.launcher.files

data class DecodedEditorText(
    val text: String,
    val charset: EditorCharset,
    val lossy: Boolean,
)
