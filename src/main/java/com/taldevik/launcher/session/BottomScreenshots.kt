/*
 * Writes screenshot bitmaps as JPEGs into a Pictures subfolder, then lists them back as BottomShot
 * entries merged with JPEGs found under Steam userdata trees. save and own share FOLDER and the
 * same Android-version split, so the listing reads captures from the same place save put them.
 * list merges both sources, sorts them newest first and caps the result at LIMIT. Errors in save
 * and own become false or an empty list through runCatching, but steam has no such guard.
 */
package com.taldevik.launcher.session

import android.content.ContentUris
import android.content.ContentValues
import android.content.Context
import android.graphics.Bitmap
import android.media.MediaScannerConnection
import android.os.Build
import android.os.Environment
import android.provider.MediaStore
import java.io.File
import java.io.FileOutputStream
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

/**
 * Screenshot-button captures, saved to TaldeVik's own Pictures album: through MediaStore on
 * Android 10 and later, as a plain file that is then media-scanned before that.
 */
object BottomScreenshots {

    private const val FOLDER = "TaldeVik"
    private const val QUALITY = 95

    /**
     * Locale.US keeps the digits ASCII whatever the device locale. Names resolve only to the
     * second, so two captures in the same second get the same base name.
     */
    internal fun fileName(at: Long): String =
        "TaldeVik_" + SimpleDateFormat("yyyyMMdd_HHmmss", Locale.US).format(Date(at)) + ".jpg"

    fun save(context: Context, bitmap: Bitmap, at: Long = System.currentTimeMillis()): Boolean = runCatching {
        val name = fileName(at)
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) {
            val dir = File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES), FOLDER)
            // The return leaves save itself, because runCatching is inline.
            if (!dir.isDirectory && !dir.mkdirs()) return false
            var file = File(dir, name)
            var n = 1
            // createNewFile fails when the name is taken, so the first free name wins:
            // TaldeVik_X.jpg, then TaldeVik_X_1.jpg, then TaldeVik_X_2.jpg.
            while (!file.createNewFile()) file = File(dir, name.removeSuffix(".jpg") + "_" + n++ + ".jpg")
            FileOutputStream(file).use { bitmap.compress(Bitmap.CompressFormat.JPEG, QUALITY, it) }
            // The scan runs asynchronously with no callback, and the pre-Q listing reads the
            // folder directly rather than waiting for it.
            MediaScannerConnection.scanFile(context, arrayOf(file.path), arrayOf("image/jpeg"), null)
            true
        } else {
            val resolver = context.contentResolver
            val values = ContentValues().apply {
                put(MediaStore.Images.Media.DISPLAY_NAME, name)
                put(MediaStore.Images.Media.MIME_TYPE, "image/jpeg")
                put(MediaStore.Images.Media.DATE_TAKEN, at)
                put(MediaStore.Images.Media.RELATIVE_PATH, Environment.DIRECTORY_PICTURES + "/" + FOLDER)
                put(MediaStore.Images.Media.IS_PENDING, 1)
            }
            val uri = resolver.insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values)
                ?: return false
            // A failed write removes the pending entry again.
            val ok = runCatching {
                // A null stream, a false return from compress, or a thrown exception each leaves
                // ok false, so the delete below still runs.
                resolver.openOutputStream(uri)?.use {
                    bitmap.compress(Bitmap.CompressFormat.JPEG, QUALITY, it)
                } ?: false
            }.getOrDefault(false)
            if (!ok) {
                resolver.delete(uri, null, null)
                return false
            }
            resolver.update(uri, ContentValues().apply { put(MediaStore.Images.Media.IS_PENDING, 0) }, null, null)
            true
        }
    }.getOrDefault(false)

    /**
     * Applied twice: inside the MediaStore cursor loop, and again to the merged list in list.
     */
    private const val LIMIT = 120

    /**
     * TaldeVik's own button captures plus Steam's screenshots, newest first, at most [LIMIT].
     *
     * Steam's are read straight off the file system from the per-user remote screenshot folders
     * under each Steam home's userdata.
     */
    fun list(context: Context, runtimeRoot: File): List<BottomShot> =
        (own(context) + steam(runtimeRoot))
            .sortedByDescending { it.takenAt }
            .take(LIMIT)

    private fun own(context: Context): List<BottomShot> = runCatching {
        when {
            Build.VERSION.SDK_INT < Build.VERSION_CODES.Q -> {
                val dir = File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES), FOLDER)
                // A missing folder makes listFiles return null, which becomes an empty list.
                // Before Q, the file's modification time stands in for the capture time.
                dir.listFiles { f -> f.isFile && f.name.endsWith(".jpg", ignoreCase = true) }
                    .orEmpty()
                    .map { BottomShot(null, it, it.lastModified(), false) }
            }
            else -> {
                // A null DATE_TAKEN reads as 0, so the code falls back to DATE_ADDED: 1,000
                // seconds becomes 1,000,000 ms.
                val shots = mutableListOf<BottomShot>()
                // The selection value ends in a slash, the form in which MediaStore stores
                // RELATIVE_PATH, while save passes the path without one.
                context.contentResolver.query(
                    MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
                    arrayOf(MediaStore.Images.Media._ID, MediaStore.Images.Media.DATE_TAKEN, MediaStore.Images.Media.DATE_ADDED),
                    "${MediaStore.Images.Media.RELATIVE_PATH} = ?",
                    arrayOf(Environment.DIRECTORY_PICTURES + "/" + FOLDER + "/"),
                    "${MediaStore.Images.Media.DATE_ADDED} DESC"
                )?.use { cursor ->
                    while (cursor.moveToNext() && shots.size < LIMIT) {
                        // DATE_ADDED is seconds, DATE_TAKEN is millis; normalise to millis.
                        val takenMs = cursor.getLong(1).takeIf { it > 0 }
                            ?: cursor.getLong(2) * 1000L
                        val uri = ContentUris.withAppendedId(
                            MediaStore.Images.Media.EXTERNAL_CONTENT_URI, cursor.getLong(0)
                        )
                        // file stays null, so BottomShot.model returns this uri.
                        shots += BottomShot(uri, null, takenMs, false)
                    }
                }
                shots
            }
        }
    }.getOrDefault(emptyList())

    internal fun steam(runtimeRoot: File): List<BottomShot> {
        val files = buildList {
            for (home in SteamDownloadMonitor.STEAM_HOMES) {
                File(runtimeRoot, "$home/userdata").listFiles { f -> f.isDirectory }.orEmpty().forEach { user ->
                    File(user, "760/remote").listFiles { f -> f.isDirectory }.orEmpty().forEach { folder ->
                        File(folder, "screenshots")
                            .listFiles { f -> f.isFile && f.name.endsWith(".jpg", true) }
                            .orEmpty()
                            .forEach { add(it) }
                    }
                }
            }
        }
        // There is no cap here; list trims the result only after merging and sorting.
        return files.map { BottomShot(null, it, it.lastModified(), true) }
    }
}
