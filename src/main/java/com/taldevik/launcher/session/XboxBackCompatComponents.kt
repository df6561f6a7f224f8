package com.taldevik.launcher.session

import android.content.Context
import android.util.Log
import com.taldevik.launcher.gpu.GpuInfo
import com.taldevik.launcher.stores.Store
import com.taldevik.launcher.stores.StoreGameSidecar
import com.taldevik.launcher.stores.StoreInstallRoot
import com.taldevik.launcher.stores.xbox.XboxManifest

/**
 * Assigns per-game FEX, VKD3D and DXVK components to installed Xbox
 * back-compat games. A SharedPreferences ledger records each assignment so
 * later runs can tell it apart from a choice made elsewhere.
 */
object XboxBackCompatComponents {

    data class Wanted(val comp: String, val file: String, val release: String)

    /** An installed game: its component scope and display title. */
    class Game(val scope: String, val title: String)

    private const val PREFS = "xbox-backcompat-components"
    private const val TAG = "XboxBackCompat"

    /**
     * The components to install for this GPU family. Downloads are pinned by
     * exact asset name and release.
     */
    internal fun wanted(family: GpuInfo.Family?): List<Wanted> = listOf(
        Wanted("fex", "FEXCore-2611.1-xbox-bionic.wcp", "bionic-xbox"),
        Wanted("vkd3d", "vkd3d-proton-arm64ec-3.1-xbox-linux.wcp", "Vkd3d-proton-Linux"),
        Wanted(
            "dxvk",
            if (family == GpuInfo.Family.A6XX) "dxvk-gplasync-3.2-a6xx-1-linux.wcp"
            else "dxvk-gplasync-3.2-1-linux.wcp",
            "Dxvk-gplasync-Linux",
        ),
    )

    /**
     * The file to assign, or null to leave the component alone. It is assigned
     * when nothing is set and nothing was recorded, or when the current value is
     * still the one recorded in the ledger and differs from [wanted].
     */
    internal fun decide(current: String?, assigned: String?, wanted: String): String? =
        when {
            // Nothing set and nothing recorded: first run for this game, so assign.
            current == null && assigned == null -> wanted
            // Nothing set but something recorded: a component cleared after it was assigned stays
            // cleared.
            current == null -> null
            // The value is still the one this object assigned, so it may be replaced with a newer
            // file. A value equal to wanted needs no change. Any other value was chosen elsewhere
            // and is kept.
            current == assigned && current != wanted -> wanted
            else -> null
        }

    /**
     * Installed Xbox games flagged as back-compat that have a stored added-game
     * app id; the app id is the component scope.
     */
    internal fun installed(context: Context): List<Game> =
        StoreInstallRoot.gameFolders(context).mapNotNull { dir ->
            val sidecar = StoreGameSidecar.read(dir)
                ?.takeIf { it.store == Store.XBOX && it.isInstalled }
                ?: return@mapNotNull null
            if (!XboxManifest.backCompat(dir)) return@mapNotNull null
            val appId = SessionPrefs.storedAddedGameAppId(context, dir.path)
                ?: return@mapNotNull null
            Game(appId.toString(), sidecar.title)
        }

    /**
     * Assign the wanted components to every installed Xbox back-compat game.
     * Returns a summary of what happened, or null when there is nothing to
     * report.
     */
    fun ensure(context: Context): String? {
        val games = installed(context)
        // Returns before opening prefs or probing the GPU when there is nothing to do.
        if (games.isEmpty()) return null
        val prefs = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
        // If GPU detection throws, family is null and the non-A6XX dxvk file is used.
        val family = runCatching { GpuInfo.detect().family }.getOrNull()
        val wanted = wanted(family)
        val messages = mutableListOf<String>()
        for (game in games) {
            // Read once per game, before any assignment, so every component is decided against the
            // state from before this run.
            val onDisk = ComponentsManager.gameComponents(context, game.scope)
            for (item in wanted) {
                // One ledger entry per game scope and component, for example "1234/dxvk".
                val ledgerKey = "${game.scope}/${item.comp}"
                val value = decide(
                    onDisk[item.comp],
                    prefs.getString(ledgerKey, null),
                    item.file,
                ) ?: continue
                val label = ComponentsManager.LABEL[item.comp]
                // A failure is logged and reported for this component only; the loop continues
                // with the remaining components and games.
                runCatching {
                    // The callback records the assigned file in the ledger.
                    val assigned = ComponentsManager.assignGameComponent(
                        context,
                        game.scope,
                        item.comp,
                        value,
                        item.release,
                        onDisk[item.comp],
                    ) { prefs.edit().putString(ledgerKey, value).apply() }
                    messages += when (assigned) {
                        ComponentsManager.Assigned.SET ->
                            "${game.title}: $label ${value.removeSuffix(".wcp")}"
                        ComponentsManager.Assigned.NOT_LISTED ->
                            "${game.title}: $value is not listed; $label unchanged"
                        // Chosen for this game during the download; kept.
                        ComponentsManager.Assigned.CHANGED ->
                            "${game.title}: $label was chosen during the download; kept"
                    }
                }.onFailure { error ->
                    Log.w(TAG, "${game.title}: $value", error)
                    messages += "${game.title}: $label unchanged " +
                        "(${error.message ?: error.javaClass.simpleName})"
                }
            }
        }
        // No messages yields null, not an empty string.
        return messages.joinToString("; ").takeIf { it.isNotEmpty() }
    }

}
