/*
 * Writes a boot movie report, returning its file or null.
 */
package com.taldevik.launcher.ui

import android.content.Context

import com.taldevik.launcher.session.BootMovieReport

import java.io.File

fun writeBootMovieReport(app: Context): File? = BootMovieReport.write(app)
