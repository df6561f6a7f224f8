package com.taldevik.launcher.runtime

import java.io.File

/** Maps a sandbox path to its host-side file for the given plan. */
private class NativeLaunch1(
    private val plan: BwrapSpawner.Plan,
    private val sandbox: String
) : (String) -> File {
    /**
     * Host resolution is left entirely to nativeLaunch$host.
     */
    override fun invoke(path: String): File =
        BwrapSpawner.`nativeLaunch$host`(plan, sandbox, path)

}
