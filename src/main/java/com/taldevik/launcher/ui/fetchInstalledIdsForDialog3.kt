/*
 * Gives the same installed-ID set that fetchInstalledIds returns.
 */
package com.taldevik.launcher.ui

import android.content.Context
import com.taldevik.launcher.session.WinComponents

fun fetchInstalledIdsForDialog3(context: Context): Set<String> {
    return WinComponents.installedIds(context).toSet()
}
