/*
 * Holds a ComponentsMenu rather than the activity its name suggests, and passes each catalog item
 * unchanged to the menu's downloadComponent.
 */
package com.taldevik.launcher

import com.taldevik.launcher.session.ComponentsManager

import kotlin.Unit

internal class SessionActivityDownloadComponentRef(@JvmField val componentsMenu: ComponentsMenu) :
    Function1<ComponentsManager.CatalogItem, Unit> {
    override fun invoke(item: ComponentsManager.CatalogItem) {
        componentsMenu.downloadComponent(item)
    }
}
