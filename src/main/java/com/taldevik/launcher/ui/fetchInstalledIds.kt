/*
 * Returns installed component IDs as a set.
 */
package com.taldevik.launcher.ui

import android.content.Context
import com.taldevik.launcher.session.WinComponents

/**
 * The installed component IDs.
 */
fun fetchInstalledIds(context: Context): Set<String> {
    // Repeated IDs collapse into one.
    return WinComponents.installedIds(context).toSet()
}
