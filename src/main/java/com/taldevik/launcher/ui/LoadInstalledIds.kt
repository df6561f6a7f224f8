package com.taldevik.launcher.ui

import android.content.Context
import com.taldevik.launcher.session.WinComponents

/** Ids of the installed components, as a set. */
internal fun loadInstalledIds(context: Context): Set<String> =
    WinComponents.installedIds(context).toSet()
