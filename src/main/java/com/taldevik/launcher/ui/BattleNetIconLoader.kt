/*
 * Exposes BattleNet.icon as a suspending function of a CoroutineScope and returns its file or
 * null.
 */
package com.taldevik.launcher.ui

import android.content.Context

import com.taldevik.launcher.runtime.BattleNet

import java.io.File

import kotlinx.coroutines.CoroutineScope

/** Loads the Battle.net launcher icon file. */
internal class BattleNetIconLoader(private val context: Context) : suspend (CoroutineScope) -> File? {
    /**
     * The scope argument is not used.
     */
    override suspend fun invoke(scope: CoroutineScope): File? {
        return BattleNet.icon(context);
    }
}
