/*
 * Holds one mutable, process-wide flag, showSettings, which starts false.
 */
package com.taldevik.launcher.ui

object DownloadsNav {
    var showSettings = false
}
