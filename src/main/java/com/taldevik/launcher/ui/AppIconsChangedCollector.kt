/*
 * Turns each emitted icon-choice map into a call to actions.onAppIconsChanged; the map's contents
 * are never read.
 */
package com.taldevik.launcher.ui

import com.taldevik.launcher.HomeIcons
import kotlinx.coroutines.flow.FlowCollector

private class AppIconsChangedCollector(
    private val actions: FrontEndActions,
) : FlowCollector<Map<String, HomeIcons.Choice>> {
    override suspend fun emit(value: Map<String, HomeIcons.Choice>) {
        actions.onAppIconsChanged()
    }
}
