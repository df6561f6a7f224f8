package com.taldevik.launcher.session

/** Which library game the achievements overlay is about, from Steam's focus report. */
object SessionAchievementGame {
    /**
     * The focused app when it is a library game; else the only focusable app that is one; else null
     * (none, or several and none focused).
     */
    fun activeAppId(focused: Long?, focusable: List<Long>, library: Set<Long>): Long? {
        if (focused != null && focused in library) return focused
        return focusable.filter { it in library }.distinct().singleOrNull()
    }
}
