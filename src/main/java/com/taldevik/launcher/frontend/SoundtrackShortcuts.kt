package com.taldevik.launcher.frontend

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.content.pm.ShortcutInfo
import android.content.pm.ShortcutManager
import android.graphics.drawable.Icon
import android.net.Uri
import android.widget.Toast
import com.taldevik.launcher.FrontEndActivity
import com.taldevik.launcher.LauncherIcon
import com.taldevik.launcher.R

/**
 * Desktop shortcuts for albums, using the [GameShortcuts] icon.
 * Links have the form `taldevik://soundtrack/<appId>`.
 */
object SoundtrackShortcuts {
    private val pattern = Regex("taldevik://soundtrack/(-?[0-9]{1,11})")

    fun uri(appId: Int): String = "taldevik://soundtrack/$appId"

    fun parse(link: String?): Int? = link?.let { pattern.matchEntire(it) }?.groupValues?.get(1)?.toIntOrNull()

    fun read(intent: Intent): Int? = if (intent.action == Intent.ACTION_VIEW) parse(intent.dataString) else null

    private fun info(context: Context, album: Library.SteamGame): ShortcutInfo {
        val name = album.name.ifBlank { context.getString(R.string.app_name) }
        val bitmap = GameShortcuts.iconBitmap(album)
        // Falls back to the launcher icon when no album bitmap exists.
        val icon = bitmap?.let { Icon.createWithBitmap(it) }
            ?: Icon.createWithResource(context, R.mipmap.ic_launcher)
        val intent = Intent(
            Intent.ACTION_VIEW,
            Uri.parse(uri(album.appId)),
            context,
            FrontEndActivity::class.java,
        ).addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP or Intent.FLAG_ACTIVITY_CLEAR_TOP)
        // One id per album, so pinning the same album again reuses it; the short label is capped
        // at 40 characters.
        return ShortcutInfo.Builder(context, "soundtrack:${album.appId}")
            .setActivity(LauncherIcon.activity(context))
            .setShortLabel(name.take(40))
            .setLongLabel(name)
            .setIcon(icon)
            .setIntent(intent)
            .build()
    }

    /** Asks the launcher to pin the album. Toasts when it can't. */
    fun pin(activity: Activity, game: Library.SteamGame) {
        val manager = activity.getSystemService(ShortcutManager::class.java)
        // A null manager (via !!) or a thrown exception counts as failure, just like an
        // unsupported or refused request.
        val ok = runCatching {
            manager!!.isRequestPinShortcutSupported &&
                manager.requestPinShortcut(info(activity, game), null)
        }.getOrDefault(false)
        if (!ok) Toast.makeText(activity, R.string.game_shortcut_unsupported, Toast.LENGTH_LONG).show()
    }
}
