/*
 * A private three-argument function object that ignores its arguments and always returns null.
 */
package com.taldevik.launcher.frontend

private object AddedGameArtSources1 : Function3<String, Int?, String, Void?> {
    override fun invoke(
        name: String,
        type: Int?,
        archive: String,
    ): Void? {
        return null
    }
}
