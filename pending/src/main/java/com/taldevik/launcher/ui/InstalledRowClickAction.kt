/*
 * Turns a set of click inputs into a no-argument function: the constructor captures seventeen
 * values and nothing runs until invoke is called. Each call then hands those values to
 * ComponentsPageInstalledRows.onInstalledRowClick and returns its result unchanged.
 */
package com.taldevik.launcher.ui

import android.content.Context
import androidx.compose.material3.ColorScheme
import androidx.compose.runtime.snapshots.SnapshotStateMap
import com.taldevik.launcher.session.ComponentsManager
import java.util.HashMap

/**
 * Deferred installed-row action; forwards all captured values to
 * [ComponentsPageInstalledRows.onInstalledRowClick].
 */
class InstalledRowClickAction(
    val enabled: Boolean,
    val item: InstalledItem,
    val proton: ComponentsManager.Proton,
    val view: ComponentsManager.ProtonView,
    val context: Context,
    val key: String,
    val flag: Boolean,
    val label: String,
    val onClick: Function1<*, *>,
    val pkg: String,
    val cache: HashMap<*, *>,
    val state1: SnapshotStateMap<*, *>,
    val state2: SnapshotStateMap<*, *>,
    val state3: SnapshotStateMap<*, *>,
    val scheme: ColorScheme,
    val palette: Palette,
    val onLaunch: Function1<*, *>
) : Function0<Any?> {
    /**
     * The constructor keeps references rather than copies, so the maps and state read here show
     * whatever has changed since the action was built.
     */
    override fun invoke(): Any? {
        // Arguments go in the handler's parameter order. Several share a type, such as state1 to
        // state3 or key, label and pkg, so swapping two of them would still compile.
        return ComponentsPageInstalledRows.onInstalledRowClick(enabled,
            item,
            proton,
            view,
            context,
            key,
            flag,
            label,
            onClick,
            pkg,
            cache,
            state1,
            state2,
            state3,
            scheme,
            palette,
            onLaunch
        )
    }
}
