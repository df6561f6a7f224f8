package com.taldevik.launcher.runtime

import java.io.File

/** Maps a sandbox path to its host-side file for the given plan. */
private class SandboxHostFile(
    private val plan: BwrapSpawner.Plan,
    private val sandbox: String
) : (String) -> File {
    /**
     * Host resolution is left entirely to hostFile.
     */
    override fun invoke(path: String): File =
        BwrapSpawner.hostFile(plan, sandbox, path)

}
