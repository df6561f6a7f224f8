package com.taldevik.launcher.stores

/**
 * Arrange the store tabs from the user's chosen [order], append any store not named in it
 * (so an empty `order` gives the default order), and mark each hidden per [hidden].
 */
fun arrangeStoreTabs(order: List<String>, hidden: Set<String>): List<StoreTab> {
    val byId = Store.entries.associateBy { it.id }
    // Unknown ids are dropped and a repeated id keeps its first place, so each store appears once.
    val placed = order.mapNotNull { byId[it] }.distinct()
    val placedSet = placed.toHashSet()
    val appended = Store.entries.filter { it !in placedSet }
    return (placed + appended).map { StoreTab(it, it.id !in hidden) }
}
