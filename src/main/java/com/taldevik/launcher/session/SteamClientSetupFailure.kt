package com.taldevik.launcher.session

/**
 * A parsed "the Steam client could not be set up" from the install script's
 * output.
 */
class SteamClientSetupFailure(
    /**
     * The last curl error seen before the marker, or null when there was none.
     */
    val curlError: String?,
) {
    /**
     * True when a curl error came before the marker.
     */
    val download: Boolean get() = curlError != null

    companion object {
        const val MARKER = "== steam: the Steam client could not be set up"

        // Either step line starts a new attempt and clears what came before.
        private const val STEP = "checking the Steam client"
        private const val X64_STEP = "checking the x86-64 Steam client"
        /**
         * Matches from "curl: (N)" to the end of the line.
         */
        private val CURL_ERROR = Regex("""curl: \(\d+\).*""")

        fun find(lines: Sequence<String>): SteamClientSetupFailure? {
            var curlError: String? = null
            var result: SteamClientSetupFailure? = null
            for (line in lines) {
                when {
                    // Resetting both keeps an earlier attempt's failure or curl error out of a
                    // later attempt.
                    STEP in line || X64_STEP in line -> { curlError = null; result = null }
                    // The curl error kept is the last one before this marker; a later marker in
                    // the same attempt replaces the result.
                    MARKER in line -> result = SteamClientSetupFailure(curlError)
                    else -> CURL_ERROR.find(line)?.let { curlError = it.value.trim() }
                }
            }
            // Null on empty input, or when no marker follows the last step line.
            return result
        }
    }
}
