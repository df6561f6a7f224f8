/*
 * Installs a post, storing each progress snapshot in the map under the post's id, and returns
 * install's result.
 */
package com.taldevik.launcher.ui

import android.content.Context

import androidx.compose.runtime.snapshots.SnapshotStateMap

import com.taldevik.launcher.session.SteamDeckRepo

suspend fun installPostOutcome(
    app: Context,
    post: SteamDeckRepo.Post,
    progress: SnapshotStateMap<String, Int>,
): String? = app.install(post) { snapshot -> progress[post.id] = snapshot }
