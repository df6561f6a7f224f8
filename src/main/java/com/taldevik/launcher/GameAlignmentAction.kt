package com.taldevik.launcher

import kotlinx.coroutines.CoroutineScope

// applies the game alignment from a coroutine.
internal class GameAlignmentAction(private val activity: SessionActivity) {
    /**
     * The scope argument is unused; the call runs in the caller's coroutine context.
     */
    suspend operator fun invoke(scope: CoroutineScope) {
        activity.applyGameAlignment()
    }
}
