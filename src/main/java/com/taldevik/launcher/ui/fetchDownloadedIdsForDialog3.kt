/*
 * Gives the same downloaded-ID set that fetchDownloadedIds returns.
 */
package com.taldevik.launcher.ui

import android.content.Context
import com.taldevik.launcher.session.WinComponents

fun fetchDownloadedIdsForDialog3(context: Context): Set<String> {
    return WinComponents.downloadedIds(context).toSet()
}
