package com.taldevik.launcher.session

import android.net.Uri
import java.io.File

/**
 * One gallery entry: a MediaStore uri for TaldeVik's own captures, or a file for Steam's.
 */
data class BottomShot(
    val uri: Uri?,
    val file: File?,
    val takenAt: Long,
    val steam: Boolean
) {
    /** What an image loader should load — the uri if there is one, otherwise the file. */
    val model: Any get() = uri ?: file!!
}
