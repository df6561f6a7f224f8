/*
 * Copies a picked image into a private folder under filesDir as a PNG with a random name and
 * returns that name, or null on any failure. The image is downsampled and then scaled so its
 * longer side is at most MAX_SIZE_DP converted to pixels. file turns a stored name back into a
 * File, accepting only names that match the regex and are not "." or "..", so names with slashes
 * are rejected.
 */
package com.taldevik.launcher.input

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.net.Uri
import java.io.File
import java.io.FileOutputStream
import java.util.UUID
import kotlin.math.max

/** Stores custom images for on-screen input buttons. */
object InputButtonImages {
    const val DIR = "screenkeys"
    /**
     * Converted with display density, so density 2.75 gives a limit of 385 px.
     */
    private const val MAX_SIZE_DP = 140

    /**
     * Only the name is checked; the file may not exist.
     */
    fun file(context: Context, name: String): File? =
        name.takeIf { it.matches(Regex("[A-Za-z0-9_.-]{1,128}")) && it != "." && it != ".." }
            ?.let { File(File(context.filesDir, DIR), it) }

    fun import(context: Context, uri: Uri): String? {
        val dir = File(context.filesDir, DIR); val name = "key_${UUID.randomUUID()}.png"; dir.mkdirs()
        val maxSize = (MAX_SIZE_DP * context.resources.displayMetrics.density).toInt()
        // Any exception in decoding or writing becomes a null result.
        val result = runCatching {
            val bounds = BitmapFactory.Options().apply { inJustDecodeBounds = true }
            // This first pass reads only the dimensions. A second stream is opened because this
            // one is consumed.
            context.contentResolver.openInputStream(uri)?.use { BitmapFactory.decodeStream(it, null, bounds) }
            val dim = max(bounds.outWidth, bounds.outHeight).takeIf { it > 0 } ?: return@runCatching null
            // Halves while the result stays at or above maxSize. For dim 4000 and maxSize 385 this
            // yields sample 8 and about 500 px.
            var sample = 1; while (dim / (sample * 2) >= maxSize) sample *= 2
            val decoded = context.contentResolver.openInputStream(uri)?.use {
                BitmapFactory.decodeStream(it, null, BitmapFactory.Options().apply { inSampleSize = sample })
            } ?: return@runCatching null
            // A scale of 1 or more keeps the decoded bitmap, so images are never enlarged; 500 px
            // becomes 385 at scale 0.77.
            val scale = maxSize.toFloat() / max(decoded.width, decoded.height)
            val bitmap = if (scale < 1f) Bitmap.createScaledBitmap(decoded, (decoded.width * scale).toInt().coerceAtLeast(1), (decoded.height * scale).toInt().coerceAtLeast(1), true) else decoded
            try {
                val compressed = FileOutputStream(File(dir, name)).use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
                if (compressed) name else null
            } finally {
                // Skips the extra recycle when no scaled copy was made, because bitmap and decoded
                // are then the same object.
                if (bitmap !== decoded) decoded.recycle()
                bitmap.recycle()
            }
        }.getOrNull()
        // Removes any partly written file; the UUID name cannot match an earlier import.
        if (result == null) File(dir, name).delete()
        return result
    }
}
