/*
 * Reads the web login cookies for the guides panel, or returns an empty list.
 */
package com.taldevik.launcher.ui

import android.content.Context
import com.taldevik.launcher.runtime.LinuxRuntime
import com.taldevik.launcher.session.SessionState
import com.taldevik.launcher.session.SteamWebLogin
import com.taldevik.launcher.session.WebCookie

import java.io.File

/**
 * Any exception thrown while reading, including one from rootDir, yields an empty list instead of
 * propagating.
 */
internal fun guidesPanelCookies(context: Context): List<WebCookie> =
    runCatching {
        // Reads from the runtime root for the current steamClientArch, using a steam-web-login
        // folder in the cache dir.
        SteamWebLogin.read(
            LinuxRuntime.rootDir(context),
            SessionState.steamClientArch,
            File(context.cacheDir, "steam-web-login"),
        )
    }.getOrDefault(emptyList())
