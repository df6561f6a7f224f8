package com.taldevik.launcher.files

/** Names the file manager keeps its settings under. */
object FileManagerNativeFs {
    /** The file manager's SharedPreferences file (last picker folder, favourites). */
    const val FM_PREFS = "file_manager"
}
