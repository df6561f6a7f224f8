/*
 * Splits a save-path template into a root enum and a relative remainder. Backslashes are turned
 * into slashes and the leading {Token} is looked up case-insensitively. {EpicId} and {AppName} are
 * then filled in anywhere in the remainder. A missing or unknown leading token gives null.
 */
package com.taldevik.launcher.stores.epic

/** Splits save-path templates ("{InstallDir}/Saved", "{UserSavedGames}/Game") into a root and
 *  the rest of the path, with {EpicId} and {AppName} filled in. */
object EpicSaveTemplate {

    enum class Root { INSTALL_DIR, USER_PROFILE, DOCUMENTS, SAVED_GAMES, LOCAL_APPDATA, ROAMING_APPDATA }

    class Parsed(val root: Root, val rest: String)

    /**
     * Both appdata and localappdata map to LOCAL_APPDATA.
     */
    private val ROOTS = mapOf(
        "installdir" to Root.INSTALL_DIR,
        "userprofile" to Root.USER_PROFILE,
        "userdir" to Root.DOCUMENTS,
        "usersavedgames" to Root.SAVED_GAMES,
        "appdata" to Root.LOCAL_APPDATA,
        "localappdata" to Root.LOCAL_APPDATA,
        "roamingappdata" to Root.ROAMING_APPDATA,
    )

    private val LEAD = Regex("^\\{([A-Za-z]+)\\}")
    private val EPIC_ID = Regex("\\{EpicId\\}", RegexOption.IGNORE_CASE)
    private val APP_NAME = Regex("\\{AppName\\}", RegexOption.IGNORE_CASE)

    fun parse(template: String, accountId: String, appName: String): Parsed? {
        val t = template.replace('\\', '/').trim()
        val lead = LEAD.find(t) ?: return null
        val root = ROOTS[lead.groupValues[1].lowercase()] ?: return null
        /**
         * Example: "{InstallDir}\Saved\{AppName}" with app name "Foo" gives INSTALL_DIR and
         * "/Saved/Foo", keeping the leading slash.
         */
        val rest = t.substring(lead.value.length)
            .replace(EPIC_ID) { accountId }
            .replace(APP_NAME) { appName }
        return Parsed(root, rest)
    }
}
