package com.taldevik.launcher.frontend

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.content.pm.ShortcutInfo
import android.content.pm.ShortcutManager
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.drawable.Icon
import android.net.Uri
import android.widget.Toast
import com.taldevik.launcher.FrontEndActivity
import com.taldevik.launcher.LauncherIcon
import com.taldevik.launcher.R
import java.io.File
import kotlin.math.min

/**
 * Pinned Steam-game shortcuts. Each shortcut opens [FrontEndActivity] on a [GameLaunchLink]
 * for that game.
 */
object GameShortcuts {
    /** Decoded images are sample-downscaled while their shorter side stays at or above this. */
    private const val ICON_PX = 256

    /** Minimum shorter side (px) for the game's icon to be used as-is; smaller icons fall back
     *  to a center-square crop of the game's art. */
    private const val SHARP_ICON_PX = 128

    /** VIEW intent → [GameLaunchLink] for [gameId], delivered to [FrontEndActivity]. */
    fun launchIntent(context: Context, gameId: String): Intent {
        // NEW_TASK lets a non-Activity context start this. CLEAR_TOP makes an existing
        // FrontEndActivity in the task take the link instead of stacking another copy.
        return Intent(
            Intent.ACTION_VIEW,
            Uri.parse(GameLaunchLink.uri(gameId)),
            context,
            FrontEndActivity::class.java,
        ).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TOP)
    }

    private fun info(context: Context, game: Library.SteamGame): ShortcutInfo {
        // A blank game name would give an empty label, so the app name is used instead.
        val label = game.name.ifBlank { context.getString(R.string.app_name) }
        val iconBitmap = iconBitmap(game)
        val icon = iconBitmap?.let { Icon.createWithBitmap(it) }
            ?: Icon.createWithResource(context, R.mipmap.ic_launcher)
        // The id comes only from the game id, so each game always maps to the same shortcut id.
        return ShortcutInfo.Builder(context, "game:${game.gameIdString}")
            .setActivity(LauncherIcon.activity(context))
            .setShortLabel(label.take(40))
            .setLongLabel(label)
            .setIcon(icon)
            .setIntent(launchIntent(context, game.gameIdString))
            .build()
    }

    /**
     * Icon bitmap for a game, or null. The game's icon when its shorter side is at least
     * [SHARP_ICON_PX]; otherwise a center-square crop of its art, falling back to the small icon.
     */
    internal fun iconBitmap(game: Library.SteamGame): Bitmap? {
        val ico = game.icon?.let { decode(it) }
        // A sharp enough icon is used uncropped, whatever its aspect ratio.
        if (ico != null && min(ico.width, ico.height) >= SHARP_ICON_PX) return ico
        // If the art is missing or fails to decode, this returns the small icon, which may itself
        // be null.
        return game.art?.let { decode(it) }?.let { square(it) } ?: ico
    }

    /** [file]'s bitmap, sample-downscaled while its shorter side stays ≥ [ICON_PX]; null when it
     *  can't be decoded. */
    private fun decode(file: File): Bitmap? = runCatching {
        val bounds = BitmapFactory.Options().apply { inJustDecodeBounds = true }
        // This pass only fills outWidth/outHeight and allocates no pixels. They stay non-positive
        // when the file is not a decodable image.
        BitmapFactory.decodeFile(file.path, bounds)
        val width = bounds.outWidth
        val height = bounds.outHeight
        if (width <= 0 || height <= 0) return@runCatching null
        val opts = BitmapFactory.Options().apply { inSampleSize = 1 }
        // inSampleSize stays a power of two. Example: 1000×600 gives 600/2=300≥256, so 2. Then
        // 600/4=150<256 stops, giving a 500×300 decode.
        while (min(width, height) / (opts.inSampleSize * 2) >= ICON_PX) opts.inSampleSize *= 2
        BitmapFactory.decodeFile(file.path, opts)
    }.getOrNull()

    /** Center-square crop of [source]. */
    private fun square(source: Bitmap): Bitmap {
        val side = min(source.width, source.height)
        return Bitmap.createBitmap(
            source,
            (source.width - side) / 2,
            (source.height - side) / 2,
            side,
            side,
        )
    }

    /** Ask the launcher to pin a shortcut for [game]; toasts when unsupported or refused. */
    fun pin(activity: Activity, game: Library.SteamGame) {
        val manager = activity.getSystemService(ShortcutManager::class.java)
        // Any exception from the pin request counts as refused and leads to the toast.
        // requestPinShortcut is never called when pinning is unsupported.
        val requested = runCatching {
            manager!!.isRequestPinShortcutSupported &&
                manager.requestPinShortcut(info(activity, game), null)
        }.getOrDefault(false)
        if (!requested) {
            Toast.makeText(activity, R.string.game_shortcut_unsupported, Toast.LENGTH_LONG).show()
        }
    }

    /** The shortcut result intent for [game]. */
    fun result(activity: Activity, game: Library.SteamGame): Intent =
        activity.getSystemService(ShortcutManager::class.java)!!.createShortcutResultIntent(info(activity, game))
}
