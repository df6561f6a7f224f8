package com.taldevik.launcher

import android.app.ActivityOptions
import android.content.ClipData
import android.content.ClipboardManager
import android.content.Intent
import android.provider.Settings
import com.taldevik.launcher.core.PhantomProcessLimit
import com.taldevik.launcher.core.WirelessAdbFix
import com.taldevik.launcher.core.WirelessAdbPairingService
import com.taldevik.launcher.frontend.GameLaunchLink
import com.taldevik.launcher.frontend.Library

/** Runs one wireless-debugging step off the main thread and reports its text ("" on success) on it. */
internal fun FrontEndActivity.adbWork(callback: (String) -> Unit, step: () -> String) {
    Thread {
        val answer = runCatching(step).getOrElse { it.message ?: it.toString() }
        runOnUiThread { callback(answer) }
    }.start()
}

/** Connects to wireless debugging at [host]:[port], keeps the address and switches the process limit off. */
internal fun FrontEndActivity.applyPhantomLimit(host: String, port: Int, gameplay: Boolean): String {
    WirelessAdbFix.saveConnectionAddress(this, host, port)
    WirelessAdbFix.shell(this, PhantomProcessLimit.command(gameplay))
    return ""
}

/**
 * Switches the process limit off over the paired link; without one, pairing starts (the
 * notification asks for the code) and the failure is reported.
 */
internal fun FrontEndActivity.setPhantomLimit(gameplay: Boolean, callback: (String) -> Unit) {
    if (WirelessAdbFix.savedConnectionAddress(this) == null) WirelessAdbPairingService.start(this)
    adbWork(callback) {
        WirelessAdbFix.shell(this, PhantomProcessLimit.command(gameplay))
        ""
    }
}

/** Opens Android's developer options, on display [slot] when one is given. */
internal fun FrontEndActivity.openDeveloperOptions(slot: Int?) {
    val intent = Intent(Settings.ACTION_APPLICATION_DEVELOPMENT_SETTINGS).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
    runCatching {
        if (slot == null) startActivity(intent)
        else startActivity(intent, ActivityOptions.makeBasic().setLaunchDisplayId(slot).toBundle())
    }
}

/** Puts [game]'s launch link on the clipboard. */
internal fun FrontEndActivity.copyGameLink(game: Library.SteamGame) {
    getSystemService(ClipboardManager::class.java)
        ?.setPrimaryClip(ClipData.newPlainText(game.name, GameLaunchLink.uri(game.gameIdString)))
}
