/*
 * Returns downloaded component IDs as a set.
 */
package com.taldevik.launcher.ui

import android.content.Context
import com.taldevik.launcher.session.WinComponents

/**
 * The component IDs with a downloaded payload.
 */
fun fetchDownloadedIds(context: Context): Set<String> {
    // Repeated IDs collapse into one entry.
    return WinComponents.downloadedIds(context).toSet()
}
