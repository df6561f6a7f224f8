package com.taldevik.launcher.input

/** Orders config elements by type id. */
private class ElementTypeComparator : Comparator<SteamTouchConfig.Element> {
    /**
     * Equal types compare as 0, so their order is left to the sort.
     */
    override fun compare(a: SteamTouchConfig.Element, b: SteamTouchConfig.Element): Int =
        compareValues(a.type, b.type)
}
