package com.taldevik.launcher.ui

/**
 * Script for `evaluateJavascript` that reads the page's layout back as a JSON array of
 * inner width, inner height, device pixel ratio and inner width.
 */
object MainMenuLayout {
    /**
     * Inner width appears twice, so the array always holds four numbers.
     */
    const val CONTENT_SCRIPT =
        "JSON.stringify([innerWidth, innerHeight, devicePixelRatio, innerWidth])"
}
