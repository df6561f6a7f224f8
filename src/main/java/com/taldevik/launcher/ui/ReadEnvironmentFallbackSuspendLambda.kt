/*
 * A suspending wrapper that returns GameEnvironmentStore.read unchanged, with the same body as
 * readEnvironment.
 */
package com.taldevik.launcher.ui

import android.content.Context

import com.taldevik.launcher.core.GameEnvironment
import com.taldevik.launcher.session.GameEnvironmentStore

// Declare readEnvironmentFallback as top-level suspend function
suspend fun readEnvironmentFallback(ctx: Context): GameEnvironment.Config {
    return GameEnvironmentStore.read(ctx)
}
