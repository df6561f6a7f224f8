/*
 * Fetches the app's shortcuts and pairs each with its icon loaded at size 64, keeping the
 * shortcuts' order.
 */
package com.taldevik.launcher.ui

import android.content.Context
import android.content.pm.ShortcutInfo
import android.graphics.Bitmap
import com.taldevik.launcher.HomeApp

internal suspend fun loadShortcutsWithIcons(
    ctx: Context, app: HomeApp.LaunchableApp,
): List<Pair<ShortcutInfo, Bitmap>> = HomeApp.shortcuts(ctx, app).map { it to HomeApp.shortcutIcon(ctx, it, 64) }
