/*
 * Parses a localhost HTTP state response into string pairs, and any failure yields null.
 */
package com.taldevik.launcher.ui

import com.taldevik.launcher.session.GameStatusFiles

internal fun warThunderRows(): List<Pair<String, String>>? =
    runCatching { GameStatusFiles.warThunder(httpGet("http://127.0.0.1:8111/state")) }.getOrNull()
