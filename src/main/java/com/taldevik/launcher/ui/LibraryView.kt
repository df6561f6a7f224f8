package com.taldevik.launcher.ui

import android.content.Context
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import com.taldevik.launcher.session.SessionPrefs
import com.taldevik.launcher.stores.Store

/**
 * Library tab view state that other surfaces can set before jumping to it.
 */
object LibraryView {
    var source by mutableStateOf("all")
    var query by mutableStateOf("")

    /** Bumped per request, so a repeat request for the current source still
     *  takes effect. */
    var ownedRequest by mutableIntStateOf(0)
        private set

    /** Requests focus on the first item of the library screen. */
    var focusFirst = false

    /** Jump to [store]'s library source with uninstalled games shown,
     *  clearing the query and requesting focus on the first item. */
    fun showOwned(context: Context, store: Store) {
        SessionPrefs.setLibraryShowUninstalled(context, true)
        // Bumped even when the source already matches, since assigning the same source causes no
        // state change.
        ownedRequest++
        source = store.librarySource
        query = ""
        // A plain field, not state: setting it alone triggers no recomposition.
        focusFirst = true
    }
}
