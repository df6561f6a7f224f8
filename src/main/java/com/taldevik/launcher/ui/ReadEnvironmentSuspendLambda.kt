/*
 * Returns the stored environment config; loadEnvironment calls it inside Dispatchers.IO, keeping
 * the read off the caller's thread.
 */
package com.taldevik.launcher.ui

import android.content.Context

import com.taldevik.launcher.core.GameEnvironment
import com.taldevik.launcher.session.GameEnvironmentStore

// Helper function to read environment configuration
suspend fun readEnvironment(ctx: Context): GameEnvironment.Config {
    return GameEnvironmentStore.read(ctx)
}
