package com.taldevik.launcher.ui

import android.content.Context
import com.taldevik.launcher.runtime.CurseForgeApp
import com.taldevik.launcher.runtime.WowAddonCatalog
import com.taldevik.launcher.runtime.WowAddons

/**
 * Runs the CurseForge install/update for one addon through [CurseLink.change],
 * targeted at the game's guid handed to the change fn.
 */
suspend fun installAddon(
    link: CurseLink,
    context: Context,
    target: WowAddons.Target,
    updating: Boolean,
    addon: WowAddonCatalog.Addon,
): Result<Boolean> = runCatching {
    // An exception from the link or the CurseForge call becomes a failed Result instead of
    // propagating.
    link.change(context, target) { linked ->
        if (updating) {
            CurseForgeApp.update(context, linked.inspector, linked.guid, addon.id)
        } else {
            CurseForgeApp.install(context, linked.inspector, linked.guid, addon.id)
        }
    }
}
