package com.taldevik.launcher.session

import java.nio.channels.SeekableByteChannel
import java.nio.file.Path

/** Opens the source at [relative] below [root] and passes its channel to the block. */
internal interface SecureSourceOpener {
    /**
     * The result of the block is returned to the caller.
     */
    fun <T> withChannel(
        root: Path,
        relative: Path,
        block: (SeekableByteChannel) -> T,
    ): T
}
