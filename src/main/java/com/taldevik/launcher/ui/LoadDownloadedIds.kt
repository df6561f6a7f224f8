package com.taldevik.launcher.ui

import android.content.Context
import com.taldevik.launcher.session.WinComponents

/** Ids of the downloaded components, as a set. */
internal fun loadDownloadedIds(context: Context): Set<String> =
    WinComponents.downloadedIds(context).toSet()
