/*
 * Deletes an addon's folders, asking the linked Curse app which folders belong to the addon when a
 * link is given.
 */
package com.taldevik.launcher.ui

import android.content.Context
import com.taldevik.launcher.runtime.CurseForgeApp
import com.taldevik.launcher.runtime.WowAddonCatalog
import com.taldevik.launcher.runtime.WowAddons

/**
 * Any exception from the lookup or deletion becomes a failed Result.
 */
private fun uninstallDone(
    via: CurseLink?, target: WowAddons.Target, addon: WowAddonCatalog.Addon,
    context: Context, among: CurseLink?,
): Result<Unit> = runCatching {
    // Without via, the catalog entry's own folder list is deleted as is.
    val folders = if (via != null) curseFolders(
        target, addon.id, via.call(context, target) { app ->
            // The folders Curse lists for this addon's project, or none.
            CurseForgeApp.projects(context, app.inspector, app.guid)
                .firstOrNull { it.id == addon.id }?.folders.orEmpty()
        },
    ) else addon.folders
    deleteAddons(context, target, folders, among)
}
