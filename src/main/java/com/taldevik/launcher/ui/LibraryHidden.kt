package com.taldevik.launcher.ui

import android.content.Context
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalLifecycleOwner
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import com.taldevik.launcher.frontend.AddedGames
import com.taldevik.launcher.frontend.Library
import com.taldevik.launcher.frontend.SteamHidden
import com.taldevik.launcher.session.SessionPrefs
import com.taldevik.launcher.stores.Store
import java.io.File

/** Source filter: only the games the user has hidden. */
const val LIBRARY_HIDDEN = "hidden"

/** Muted accent for the hidden-game dot. */
val HIDDEN_DOT = Color(0xFF9AA0A6)

/**
 * The app-side hidden set plus the Steam hidden set read for the active
 * account config. Adopting a new account config path clears the Steam set.
 */
object LibraryHidden {
    var keys by mutableStateOf(setOf<String>())
        private set
    var account: File? by mutableStateOf(null)
        private set
    var steam by mutableStateOf(setOf<Long>())
        private set

    fun load(context: Context) {
        keys = SessionPrefs.libraryHidden(context)
        refreshSteam(context)
    }

    /** Re-read the Steam hidden set for the active Steam root. Called from
     *  [rememberHiddenSync] on every resume. */
    fun refreshSteam(context: Context) {
        val root = SessionPrefs.activeSteamRoot(context)
        // Adopting before the read clears another account's ids even when the read then fails.
        adopt(root)
        // readOrNull: an unreadable file leaves the current set in place.
        SteamHidden.readOrNull(root)?.let { steam = it }
    }

    private fun adopt(root: File) {
        val acct = AddedGames.accountConfig(root)
        // The same config path keeps the current Steam set; a new path starts from empty.
        if (acct != account) {
            account = acct
            steam = emptySet()
        }
    }

    /** The row's Steam app id: the Steam client entry's id, or, when there
     *  is no game, the id in a Steam store key. */
    fun steamId(game: Library.SteamGame?, key: String = ""): Long? =
        game?.takeIf(Library::fromSteamClient)?.appId?.toLong()
            ?: if (game == null && key.startsWith("${Store.STEAM.id}:"))
                // With no game, a key "${Store.STEAM.id}:440" gives 440; a non-numeric suffix
                // gives null.
                key.substringAfter(':').toLongOrNull() else null

    fun isHidden(key: String, game: Library.SteamGame?): Boolean =
        key in keys ||
            steamId(game, key)?.let { it in steam } == true

    fun isHidden(entry: LibraryEntry): Boolean =
        isHidden(entry.favoriteKey, entry.game) ||
            // Steam catalog entries: the catalog key, or the app id in the
            // Steam hidden set.
            (entry.item?.takeIf { it.store == Store.STEAM }
                ?.let { it.key in keys || it.id.toLongOrNull()?.let { id -> id in steam } == true }
                ?: false)

    /**
     * Set the hidden state for one row. Returns true for app-side hides and
     * for Steam writes that were queued.
     */
    fun set(context: Context, key: String, game: Library.SteamGame?, hidden: Boolean): Boolean {
        val id = steamId(game, key)
        val root = SessionPrefs.activeSteamRoot(context)
        val report = id?.let { SteamHidden.write(root, it, hidden) }
        if (id != null) {
            adopt(root)
            // Prefer the set returned by the write, then a fresh read, then the current set.
            steam = report?.hidden ?: SteamHidden.readOrNull(root) ?: steam
        }
        // App-side when there is no Steam id or the Steam write failed.
        keys = if (hidden && (id == null || report == null)) keys + key else keys - key
        SessionPrefs.setLibraryHidden(context, keys)
        // False when a Steam write failed or was not queued, even if the hide fell back to the
        // app-side set.
        return id == null || report?.queued == true
    }
}

/**
 * Loads [LibraryHidden] once and re-reads its Steam set on every ON_RESUME.
 */
@Composable
fun rememberHiddenSync() {
    val context = LocalContext.current
    // Runs on first composition only; each new composition of this call reloads from prefs, since
    // load has no guard.
    remember { LibraryHidden.load(context) }
    val lifecycle = LocalLifecycleOwner.current.lifecycle
    DisposableEffect(lifecycle) {
        val observer = LifecycleEventObserver { _, event ->
            if (event == Lifecycle.Event.ON_RESUME) LibraryHidden.refreshSteam(context)
        }
        lifecycle.addObserver(observer)
        // Removing the observer stops refreshes after the screen leaves or the lifecycle owner
        // changes.
        onDispose { lifecycle.removeObserver(observer) }
    }
}
