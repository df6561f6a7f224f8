package com.taldevik.launcher.session

import kotlin.comparisons.compareValues

/** Orders blocks by descending key start offset: the block starting later in the file comes first. */
class SessionFilesStartupMovieComparator :
    java.util.Comparator<SessionFiles.VdfBlock> {
    /**
     * Arguments are swapped so the larger keyStart sorts first; equal offsets compare as 0.
     */
    override fun compare(a: SessionFiles.VdfBlock, b: SessionFiles.VdfBlock): Int =
        compareValues(b.keyStart, a.keyStart)
}
