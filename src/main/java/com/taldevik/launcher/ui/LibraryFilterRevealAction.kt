/*
 * When invoked, brings the requester's target into view only if source equals id, which includes
 * both being null.
 */
package com.taldevik.launcher.ui

import androidx.compose.foundation.relocation.BringIntoViewRequester

private class LibraryFilterRevealAction(
    private val source: String?,
    private val id: String?,
    private val reveal: BringIntoViewRequester,
) {
    suspend operator fun invoke() {
        if (source == id) reveal.bringIntoView()
    }
}
