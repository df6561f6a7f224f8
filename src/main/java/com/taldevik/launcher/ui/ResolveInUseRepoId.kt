/*
 * Maps a chosen value of form "file:<path>" to its repo id; anything else gives null.
 */
package com.taldevik.launcher.ui

import android.content.Context

import com.taldevik.launcher.session.BootMovieLibrary

fun resolveInUseRepoId(chosen: String?, app: Context): String? =
    chosen?.takeIf { it.startsWith("file:") }
        ?.removePrefix("file:")
        ?.let { BootMovieLibrary.repoId(app, it) }
