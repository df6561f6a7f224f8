package com.taldevik.launcher.ui

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import com.taldevik.launcher.update.AppUpdates

/**
 * The kind of build that is running, derived from the installed build record and the
 * selected update channel.
 */
object RunningBuild {

    /** The user's current update channel setting. */
    var channel by mutableStateOf(AppUpdates.Channel.STABLE)

    /** Test builds for a PR first, then local (non-CI) builds, then by channel. */
    fun kind(
        me: AppUpdates.Installed = AppUpdates.installed(),
        channel: AppUpdates.Channel = this.channel,
    ): BuildKind = when {
        // This is checked first, so any pr above zero reports TEST even for a CI build on the
        // NIGHTLY channel.
        me.pr > 0 -> BuildKind.TEST
        // Only CI builds reach the channel check.
        !me.ciBuild -> BuildKind.LOCAL
        channel == AppUpdates.Channel.NIGHTLY -> BuildKind.PREVIEW
        else -> BuildKind.STABLE
    }
}
