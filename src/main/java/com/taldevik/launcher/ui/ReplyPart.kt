/*
 * Pieces of a reply: plain text, or a picture with alt text and a path.
 */
package com.taldevik.launcher.ui

sealed interface ReplyPart {
    data class Prose(val text: String) : ReplyPart
    data class Picture(val alt: String, val path: String) : ReplyPart
}
