package com.taldevik.launcher.stores

/**
 * The sign-in flows [StoreLoginActivity] runs, one slot per store. Each store's backend fills its
 * slot when it is first used; a slot takes the WebView's user agent.
 */
object LoginFlows {
    @Volatile var eaFlow: ((String) -> StoreLoginActivity.Flow?)? = null
    @Volatile var ubisoftFlow: ((String) -> StoreLoginActivity.Flow?)? = null
    @Volatile var rockstarFlow: ((String) -> StoreLoginActivity.Flow?)? = null
    @Volatile var gameJoltFlow: ((String) -> StoreLoginActivity.Flow?)? = null
    @Volatile var gogFlow: ((String) -> StoreLoginActivity.Flow?)? = null
    @Volatile var itchFlow: ((String) -> StoreLoginActivity.Flow?)? = null
    @Volatile var epicFlow: ((String) -> StoreLoginActivity.Flow?)? = null
    @Volatile var amazonFlow: (() -> StoreLoginActivity.Flow?)? = null

    @JvmName("useRockstarFlow") fun setRockstarFlow(flow: (String) -> StoreLoginActivity.Flow?) { rockstarFlow = flow }
    @JvmName("useGameJoltFlow") fun setGameJoltFlow(flow: (String) -> StoreLoginActivity.Flow?) { gameJoltFlow = flow }
    @JvmName("useAmazonFlow") fun setAmazonFlow(flow: () -> StoreLoginActivity.Flow?) { amazonFlow = flow }

    /** The flow for [store], or null when its backend has not filled the slot or it can't start. */
    fun forStore(store: Store, userAgent: String): StoreLoginActivity.Flow? = when (store) {
        Store.EA -> eaFlow?.invoke(userAgent)
        Store.UBISOFT -> ubisoftFlow?.invoke(userAgent)
        Store.ROCKSTAR -> rockstarFlow?.invoke(userAgent)
        Store.GAMEJOLT -> gameJoltFlow?.invoke(userAgent)
        Store.GOG -> gogFlow?.invoke(userAgent)
        Store.EPIC -> epicFlow?.invoke(userAgent)
        Store.ITCH -> itchFlow?.invoke(userAgent)
        Store.AMAZON -> amazonFlow?.invoke()
        else -> null
    }
}
