/*
 * Lists the other saved profiles as possible sources for the current profile's layout. A click
 * opens a reuse request, and confirming it copies the chosen part into the current profile.
 */
package com.taldevik.launcher.ui

import android.content.Context
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.foundation.layout.ColumnScope
import com.taldevik.launcher.input.InputLibrary
import com.taldevik.launcher.input.InputRole

/** Rows offering the other saved profiles as a source for the current profile's layout. */
internal class ReuseRowsContent(
    private val host: MenuHost,
    private val libraryState: MutableState<InputLibrary>,
    private val profileIdState: MutableState<String>,
    private val roleState: MutableState<InputRole>,
    private val pageState: MutableState<InputPage>,
    private val reuseState: MutableState<InputReuseRequest?>,
    private val context: Context,
    private val onChanged: () -> Unit,
    private val errorState: MutableState<String?>,
) {

    @Composable
    operator fun ColumnScope.invoke() {
        // The current profile is left out, so a profile is never offered as its own source. If it
        // is the only profile, no rows appear.
        val sources = libraryState.value.profiles.filter { it.id != profileIdState.value }
        sources.forEach { profile ->
            val sourceLayout = libraryState.value.layout(profile.id, roleState.value)
            InputNavigationRow(
                profile.name,
                sourceLayout?.name,
                onClick = remember(profile, context, onChanged, host) {
                    {
                        // The request holds only the name and a callback. The deviceSpecific
                        // choice arrives later, when the request is answered.
                        reuseState.value = InputReuseRequest(profile.name, false) { deviceSpecific ->
                            if (update(context, onChanged, libraryState, errorState) {
                                    // profileIdState and roleState are read when the callback
                                    // runs, not when the row was clicked, so they reflect the
                                    // state at confirmation time.
                                    it.usePart(profileIdState.value, roleState.value, profile.id, deviceSpecific)
                                }) {
                                // Navigation to the SOURCE page happens only when
                                // update returns true.
                                go(host, pageState, InputPage.SOURCE)
                            }
                        }
                    }
                },
            )
        }
    }

}
