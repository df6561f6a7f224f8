/*
 * Works out which image permissions to request for the running API level, reports how much photo
 * access the app holds, and reads the newest images from MediaStore as content URIs with display
 * names. access() checks only the first entry of permissions() for full access, so reordering that
 * array changes what access() returns.
 */
package com.taldevik.launcher.ui

import android.content.ContentUris
import android.content.Context
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Build
import android.os.Environment
import android.provider.MediaStore

/**
 * Photo permissions per API level, the current photo access, and a query for recent images.
 */
internal object AgentPhotos {
    enum class Access { NONE, SELECTED, ALL }

    /**
     * Every branch puts the permission that grants full image access first.
     */
    fun permissions(sdk: Int = Build.VERSION.SDK_INT): Array<String> = when {
        sdk >= 34 -> arrayOf(android.Manifest.permission.READ_MEDIA_IMAGES, android.Manifest.permission.READ_MEDIA_VISUAL_USER_SELECTED)
        sdk >= 33 -> arrayOf(android.Manifest.permission.READ_MEDIA_IMAGES)
        else -> arrayOf(android.Manifest.permission.READ_EXTERNAL_STORAGE)
    }

    /**
     * All-files access on API 30 and above counts as ALL before any media permission is checked.
     * SELECTED is only possible on API 34 and above, when the full permission is missing.
     */
    fun access(context: Context): Access {
        permissions().let { perms ->
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R && Environment.isExternalStorageManager())
                return Access.ALL
            if (context.checkSelfPermission(perms.first()) == PackageManager.PERMISSION_GRANTED)
                return Access.ALL
        }
        if (Build.VERSION.SDK_INT >= 34 && context.checkSelfPermission(
                android.Manifest.permission.READ_MEDIA_VISUAL_USER_SELECTED,
            ) == PackageManager.PERMISSION_GRANTED) return Access.SELECTED
        return Access.NONE
    }

    class Photo(val uri: Uri, val name: String)

    /** Newest images first, at most [limit]; empty when the query fails. */
    fun recent(context: Context, limit: Int = 300): List<Photo> {
        val uri = MediaStore.Images.Media.EXTERNAL_CONTENT_URI
        return runCatching {
            context.contentResolver.query(
                uri,
                arrayOf(MediaStore.Images.Media._ID, MediaStore.Images.Media.DISPLAY_NAME),
                null, null, "${MediaStore.Images.Media.DATE_ADDED} DESC"
            )?.use { c ->
                buildList {
                    // Reading stops at limit even when the cursor has more rows. A limit of 0
                    // returns an empty list without reading any row.
                    while (size < limit && c.moveToNext()) {
                        val id = c.getLong(0)
                        // A null display name becomes an empty string, and the URI is the images
                        // collection URI with the row id appended.
                        add(Photo(ContentUris.withAppendedId(uri, id), c.getString(1) ?: ""))
                    }
                }
            }
        }.getOrNull().orEmpty()
    }

    /**
     * Whether photo access was refused.
     */
    var refused: Boolean = false
}
