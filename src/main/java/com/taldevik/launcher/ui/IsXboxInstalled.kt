/*
 * Answers whether a game id counts as installed by asking XboxCloudGames.streams.
 */
package com.taldevik.launcher.ui

import android.content.Context
import com.taldevik.launcher.stores.xbox.XboxCloudGames

private fun isXboxInstalled(ctx: Context, id: String): Boolean =
    XboxCloudGames.streams(ctx, id)
