/*
 * Writes the boot movie report off the main thread, clears the saving flag, then toasts the saved
 * path or a failure message.
 */
package com.taldevik.launcher.ui

import android.content.Context
import android.widget.Toast

import androidx.compose.runtime.MutableState

import com.taldevik.launcher.R

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

suspend fun saveBootMovieReportAndToast(
    app: Context,
    saving: MutableState<Boolean>,
) {
    // A null result means the write failed.
    val out = withContext(Dispatchers.IO) { writeBootMovieReport(app) }
    saving.value = false
    Toast.makeText(
        app,
        out?.let { File -> app.getString(R.string.boot_movie_report_saved, File.path) }
            ?: app.getString(R.string.boot_movie_report_failed),
        Toast.LENGTH_LONG,
    ).show()
}
