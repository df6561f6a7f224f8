/*
 * Reads the environment config on the IO dispatcher and reports the outcome through two Compose
 * states: on success the config is stored and the error flag cleared, and on failure the flag is
 * set.
 */
package com.taldevik.launcher.ui

import android.content.Context

import androidx.compose.runtime.MutableState

import com.taldevik.launcher.core.GameEnvironment

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

// Helper function to load environment configuration
suspend fun loadEnvironment(
    ctx: Context,
    environment: MutableState<GameEnvironment.Config?>,
    environmentError: MutableState<Boolean>
) {
    runCatching {
        withContext(Dispatchers.IO) {
            readEnvironment(ctx)
        }
    }.onSuccess { loadedEnvironment ->
        environment.value = loadedEnvironment
        environmentError.value = false
    }.onFailure {
        // The environment state is left untouched here, so any previously loaded config stays in
        // place.
        environmentError.value = true
    }
}
