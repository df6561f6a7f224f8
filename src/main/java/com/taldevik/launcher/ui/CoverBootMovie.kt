/*
 * Looks up the cover file for a boot movie entry, or null.
 */
package com.taldevik.launcher.ui

import android.content.Context

import com.taldevik.launcher.session.BootMovieLibrary

import java.io.File

fun coverBootMovie(app: Context, entry: BootMovieLibrary.Entry): File? = BootMovieLibrary.cover(app, entry)
