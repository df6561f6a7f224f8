package com.taldevik.launcher.session

/**
 * Known failure signatures that can be recognised in a session transcript:
 *
 *  - STEAM_ILLEGAL_INSTRUCTION: after the Steam client was started, Steam exited with rc=132.
 *  - VULKAN_DEVICE_MISSING: gamescope's Vulkan backend reported that it failed to find a
 *    physical device, and no later line reported one being selected.
 *
 * The transcript is scanned ANSI-stripped and trimmed, and only the latest session block
 * counts: every "== taldevik-session " line starts the evaluation over.
 */
enum class SessionLaunchFailure {
    STEAM_ILLEGAL_INSTRUCTION,
    VULKAN_DEVICE_MISSING;

    companion object {
        /**
         * Matches CSI escape sequences such as colour codes, so coloured lines still match the
         * prefixes below.
         */
        private val ANSI = Regex("\u001B\\[[0-?]*[ -/]*[@-~]")

        private val STEAM_EXIT = Regex("== steam exited rc=(\\d+)")

        fun find(lines: Sequence<String>): SessionLaunchFailure? {
            var steamIllegalInstruction = false
            var vulkanMissing = false
            var steamStartedThisSession = false
            for (raw in lines) {
                val line = raw.replace(ANSI, "").trim()
                if (line.startsWith("== taldevik-session ")) {
                    // A new session block begins: reset, then re-derive. Without this a good
                    // start AFTER failed ones would inherit their stale flags.
                    steamIllegalInstruction = false
                    vulkanMissing = false
                    steamStartedThisSession = false
                    continue
                }
                when {
                    line.startsWith("== STEP ") && line.contains("starting the Steam client") -> {
                        // A fresh Steam start clears an earlier rc=132 in this block, so only the
                        // latest run decides.
                        steamIllegalInstruction = false
                        steamStartedThisSession = true
                    }
                    // Exit lines before any Steam start are ignored; any code other than 132
                    // clears the flag.
                    STEAM_EXIT.matches(line) && steamStartedThisSession ->
                        steamIllegalInstruction = STEAM_EXIT.matchEntire(line)?.groupValues?.get(1) == "132"
                    // The last matching vulkan line wins, so a later selection undoes an earlier
                    // failure.
                    line.startsWith("[gamescope]") && "vulkan:" in line -> when {
                        "failed to find physical device" in line -> vulkanMissing = true
                        "selecting physical device" in line -> vulkanMissing = false
                    }
                }
            }
            // If both failures are seen, the illegal instruction is reported.
            return when {
                steamIllegalInstruction -> STEAM_ILLEGAL_INSTRUCTION
                vulkanMissing -> VULKAN_DEVICE_MISSING
                else -> null
            }
        }
    }
}
