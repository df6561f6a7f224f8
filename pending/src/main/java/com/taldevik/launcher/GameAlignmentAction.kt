package com.taldevik.launcher

import kotlinx.coroutines.CoroutineScope

// applies the game alignment from a coroutine.
internal class GameAlignmentAction(private val activity: SessionActivity) :
    suspend CoroutineScope.() -> Unit {
    /**
     * The scope argument is unused; the call runs in the caller's coroutine context.
     */
    override suspend fun invoke(scope: CoroutineScope) {
        activity.applyGameAlignment()
    }
}
