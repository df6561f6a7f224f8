package com.taldevik.launcher.ui

import android.content.Context
import com.taldevik.launcher.runtime.CurseForgeApp
import com.taldevik.launcher.runtime.WowAddons

/** Looks up the CurseForge projects of the installed folders; empty when the lookup fails. */
internal suspend fun loadManagedProjects(
    link: CurseLink,
    context: Context,
    target: WowAddons.Target,
    scanKey: Pair<Int, Int>,
    ): Map<String, CurseForgeApp.Project> = runCatching {
    // An exception from the scan or the lookup yields an empty map instead of propagating.
    CurseForgeApp.byFolder(link.installed(context, target, scanKey))
}.getOrDefault(emptyMap())
