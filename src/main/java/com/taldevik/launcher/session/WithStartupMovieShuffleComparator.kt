/*
 * Orders VdfBlock entries by descending keyStart.
 */
package com.taldevik.launcher.session

import kotlin.comparisons.compareValues

class WithStartupMovieShuffleComparator : Comparator<SessionFiles.VdfBlock> {
    /**
     * Passing b before a reverses ascending order; equal keyStart gives 0.
     */
    override fun compare(a: SessionFiles.VdfBlock, b: SessionFiles.VdfBlock) =
        compareValues(b.keyStart, a.keyStart)
}
