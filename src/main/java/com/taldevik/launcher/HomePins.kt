package com.taldevik.launcher

import android.content.Context
import android.content.pm.LauncherApps
import android.content.pm.ShortcutInfo
import android.graphics.Bitmap
import android.os.Handler
import android.os.Looper
import android.os.Process
import android.os.UserManager
import androidx.compose.runtime.mutableStateOf

/**
 * The user's pinned launcher shortcuts across all profiles, kept in Compose state so readers
 * are redrawn as the set changes.
 */
object HomePins {

    /** One pinned shortcut, kept per user so the same app in another profile stays distinguishable. */
    class Pinned(
        val info: ShortcutInfo,
        /** The shortcut's icon, if one could be drawn. */
        val icon: Bitmap?,
        /** The owning app's name, used when the shortcut carries no label of its own. */
        val appLabel: String,
        /** Serial number of the user the shortcut is pinned under; 0 for the own profile. */
        val userSerial: Long,
    ) {
        /** The shortcut's own name, its app's as a fallback. */
        val label: String get() = info.shortLabel?.toString()?.trim().orEmpty().ifEmpty { appLabel }

        /** Whether the shortcut is pinned under another profile than the own one. */
        val work: Boolean get() = userSerial != 0L

        /** Identifies the pin across refreshes. */
        val key: String get() = "pin:${info.`package`}/${info.id}" +
            if (userSerial == 0L) "" else "#$userSerial"
    }

    /**
     * Refresh only writes this from a main-thread post; readers recompose on each assignment.
     */
    private val pinnedState = mutableStateOf<List<Pinned>>(emptyList())

    /** The current pinned shortcuts, empty until the first [refresh] lands. */
    val pinned: List<Pinned> get() = pinnedState.value

    // Only the latest [refresh] is allowed to write, so a slow enumeration cannot overwrite a
    // newer one.
    private var listing = 0

    /**
     * Results are posted here so that listing and pinnedState are only touched from the main
     * thread when refresh writes them.
     */
    private val main = Handler(Looper.getMainLooper())

    /** Reads the pinned set fresh off a background thread, redrawing the dependents on landing. */
    fun refresh(context: Context) {
        // The background thread keeps only the application context, never the caller's.
        val app = context.applicationContext
        // For example, refresh A takes generation 1 and refresh B takes 2; if A lands after B
        // started, 1 != 2 and A's result is dropped.
        val generation = ++listing
        Thread({
            // Any failure in load lands as an empty list and replaces whatever was shown.
            val found = runCatching { load(app) }.getOrDefault(emptyList())
            main.post {
                // A newer refresh started while this one read, let it win.
                if (generation == listing) pinnedState.value = found
            }
        }, "home-pins").start()
    }

    private fun load(context: Context): List<Pinned> {
        // Without shortcut access there is nothing to read, the empty set is the answer.
        if (!HomeApp.canUseShortcuts(context)) return emptyList()
        val launcherApps = context.getSystemService(LauncherApps::class.java)!!
        val userManager = context.getSystemService(UserManager::class.java)!!
        val pm = context.packageManager
        val ownProfile = Process.myUserHandle()
        val query = LauncherApps.ShortcutQuery().setQueryFlags(
            LauncherApps.ShortcutQuery.FLAG_MATCH_PINNED,
        )
        val pinned = ArrayList<Pinned>()
        for (user in userManager.userProfiles) {
            // The own profile maps to 0, so its keys carry no "#serial" suffix.
            val serial = if (user == ownProfile) 0L else userManager.getSerialNumberForUser(user)
            // One profile whose shortcuts cannot be read must not blank the rest.
            val shortcuts = runCatching {
                launcherApps.getShortcuts(query, user)
            }.getOrNull().orEmpty()
            // Disabled shortcuts are left out even if they are still pinned.
            shortcuts.filter { it.isEnabled && it.isPinned }.mapTo(pinned) { shortcut ->
                val appLabel = runCatching {
                    // If the lookup throws, the package name stands in as the app label.
                    pm.getApplicationLabel(pm.getApplicationInfo(shortcut.`package`, 0)).toString()
                }.getOrElse { shortcut.`package` }
                Pinned(shortcut, HomeApp.shortcutIcon(context, shortcut), appLabel, serial)
            }
        }
        return pinned
    }

    /**
     * Accepts a shortcut placement request, then re-reads so the new pin shows. Returns whether
     * it was accepted.
     */
    fun accept(context: Context, request: LauncherApps.PinItemRequest): Boolean {
        // isValid is checked first, so accept is never called on a spent request; a throw counts
        // as not accepted.
        val granted = runCatching { request.isValid && request.accept() }.getOrDefault(false)
        if (granted) refresh(context)
        return granted
    }

    /**
     * Removes a pin by re-pinning every other pinned shortcut of the same app, then drops it
     * from the list at once.
     */
    fun unpin(context: Context, pinned: Pinned) {
        val shortcut = pinned.info
        val launcherApps = context.getSystemService(LauncherApps::class.java)!!
        val query = LauncherApps.ShortcutQuery()
            .setPackage(shortcut.`package`)
            .setQueryFlags(LauncherApps.ShortcutQuery.FLAG_MATCH_PINNED)
        runCatching {
            // pinShortcuts replaces the app's whole pinned set for that user, so the kept list
            // must hold every other current pin. A null result throws, which leaves the list
            // untouched.
            val keep = checkNotNull(launcherApps.getShortcuts(query, shortcut.userHandle))
                .map { it.id } - shortcut.id
            launcherApps.pinShortcuts(shortcut.`package`, keep, shortcut.userHandle)
        }.getOrElse { return }
        // Lapse any load already in flight so it cannot bring the removed pin back.
        listing++
        pinnedState.value = this.pinned.filterNot { it.key == pinned.key }
    }
}
