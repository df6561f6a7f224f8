package com.taldevik.launcher.stores.battlenet

import android.content.Context
import com.taldevik.launcher.session.SessionPrefs

/** Where Battle.net installs reach the guest from. */
object BattleNetInstall {
    /** The guest binds of the games folders ("host:guest"), so guest programs see the games
     *  installed in them. */
    fun binds(context: Context): List<String> =
        SessionPrefs.gameFolderBinds(context).map { (host, guest) -> "$host:$guest" }
}
