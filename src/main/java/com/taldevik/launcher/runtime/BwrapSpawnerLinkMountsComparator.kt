package com.taldevik.launcher.runtime

/** Orders binds by the length of their guest path, shortest first. */
class LinkMountsComparator<T> : Comparator<T> {
    /**
     * Non-Bind elements throw ClassCastException. A parent path is always shorter than paths
     * nested under it, so it sorts first.
     */
    override fun compare(a: T, b: T): Int {
        val aPath = (a as BwrapSpawner.Bind).guest
        val bPath = (b as BwrapSpawner.Bind).guest
        return compareValues(aPath.length, bPath.length)
    }

}
