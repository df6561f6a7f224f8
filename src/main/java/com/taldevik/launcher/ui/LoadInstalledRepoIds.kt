/*
 * Returns the repo ids BootMovieLibrary reports as installed for this context.
 */
package com.taldevik.launcher.ui

import android.content.Context

import com.taldevik.launcher.session.BootMovieLibrary

fun loadInstalledRepoIds(app: Context): Set<String> = BootMovieLibrary.installedRepoIds(app)
