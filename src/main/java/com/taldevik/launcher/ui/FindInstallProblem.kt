package com.taldevik.launcher.ui

import android.content.Context
import androidx.compose.runtime.MutableState
import com.taldevik.launcher.session.WinComponents

/**
 * Installs [c] unless [id] is already installed, reporting progress into [progress].
 * null = nothing went wrong, String = the problem reported by the install.
 */
internal fun findInstallProblem(
    context: Context,
    id: String,
    c: WinComponents.Component,
    catalog: Map<String, WinComponents.Component>,
    progress: MutableState<WinComponents.Progress?>
): String? {
    // Already installed: no install runs, progress is left untouched and null is returned.
    if (WinComponents.installed(context, id) != null) return null
    // Every progress value reported by the install overwrites progress.value, so only the latest
    // one stays visible.
    return WinComponents.install(context, c, catalog) { p ->
        progress.value = p
    }
}
