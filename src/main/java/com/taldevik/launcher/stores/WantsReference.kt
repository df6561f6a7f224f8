package com.taldevik.launcher.stores

import com.taldevik.launcher.stores.ea.EaCloud

/** [EaCloud.wants] of one transport as a function value (`EaCloud::wants`). */
internal class WantsReference(
    private val receiver: EaCloud,
) : (String) -> Boolean {
    override fun invoke(name: String): Boolean =
        receiver.wants(name)
}
