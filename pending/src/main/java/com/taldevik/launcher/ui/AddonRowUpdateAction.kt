/*
 * Packages one row's update request, with its progress map, scope, context, addon, target and
 * CurseForge pair, as a no-argument function object.
 */
package com.taldevik.launcher.ui

import android.content.Context
import com.taldevik.launcher.runtime.CurseForgeApp
import com.taldevik.launcher.runtime.WowAddonCatalog
import com.taldevik.launcher.runtime.WowAddons
import kotlinx.coroutines.CoroutineScope

/** Passes its captured values on to [startAddonRowUpdate]. */
class AddonRowUpdateAction(
    val progresses: MutableMap<String, Int>,
    val name: String,
    val scope: CoroutineScope,
    val context: Context,
    val update: WowAddonCatalog.Addon,
    val target: WowAddons.Target,
    val curse: Pair<CurseForgeApp.Project, CurseLink>,
) : Function0<Any> {
    /**
     * Each invocation starts the update again with the same captured values.
     */
    override fun invoke(): Any = startAddonRowUpdate(progresses, name, scope, context, update, target, curse)
}
