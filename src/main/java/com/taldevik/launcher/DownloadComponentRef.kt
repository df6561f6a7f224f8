/*
 * Lets a ComponentsMenu stand in as a (CatalogItem) -> Unit, and invoking it passes the item on to
 * the menu untouched.
 */
package com.taldevik.launcher

import com.taldevik.launcher.session.ComponentsManager

// a `::downloadComponent` bound reference.
internal class DownloadComponentRef(private val menu: ComponentsMenu) :
    (ComponentsManager.CatalogItem) -> Unit {
    override fun invoke(item: ComponentsManager.CatalogItem) = menu.downloadComponent(item)
}
