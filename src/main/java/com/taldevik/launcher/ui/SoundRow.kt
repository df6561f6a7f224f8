package com.taldevik.launcher.ui

import com.taldevik.launcher.frontend.Soundtrack

/**
 * One row in the soundtrack picker: either a track or a disc heading.
 */
internal sealed interface SoundRow {
    /** A playable track. */
    class Item(val track: Soundtrack.Track) : SoundRow

    /** A per-disc heading above a multi-disc game's tracks; carries the label. */
    class Disc(val number: Int, val label: String) : SoundRow
}
