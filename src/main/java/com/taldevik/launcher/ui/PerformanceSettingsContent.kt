/*
 * Renders a settings section with a guest hostname field followed by a toggle row. The hostname
 * draft lives in caller-owned MutableState, so typed text survives recomposition. Drafts are sent
 * to onGuestHostname only when they are blank or pass SessionPrefs.validGuestHostname; a rejected
 * draft stays local and is shown as an error.
 */
package com.taldevik.launcher.ui

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.width
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp

import com.taldevik.launcher.R
import com.taldevik.launcher.session.SessionPrefs

internal class PerformanceSettingsContent(
    private val host: MenuHost,
    private val desktopAsUser: Boolean,
    private val nativeDesktopAvailable: Boolean,
    private val onDesktopAsUser: (Boolean) -> Unit,
    private val hostnameDraft: MutableState<String>,
    private val onGuestHostname: (String) -> Unit,
) {
    @Composable
    operator fun invoke(scope: ColumnScope) {
        SettingsRow(
            stringResource(R.string.perf_hostname),
            if (SessionPrefs.validGuestHostname(hostnameDraft.value) == null && hostnameDraft.value.isNotBlank())
                stringResource(R.string.perf_hostname_invalid)
            else stringResource(R.string.perf_hostname_hint, "TaldeVik")
        ) {
            OutlinedTextField(
                value = hostnameDraft.value,
                onValueChange = {
                    hostnameDraft.value = it.take(63)
                    if (hostnameDraft.value.isBlank() ||
                        SessionPrefs.validGuestHostname(hostnameDraft.value) != null)
                        onGuestHostname(hostnameDraft.value)
                },
                placeholder = { Text("TaldeVik") },
                isError = hostnameDraft.value.isNotBlank() &&
                    SessionPrefs.validGuestHostname(hostnameDraft.value) == null,
                singleLine = true,
                modifier = Modifier.width(220.dp).focusGlide()
            )
        }
        // The checked value is forced to false whenever nativeDesktopAvailable is false, whatever
        // desktopAsUser holds, and nativeDesktopAvailable is passed as the next argument as well.
        ToggleRow(host, "desktopasuser",stringResource(R.string.perf_desktop_as_user), stringResource(R.string.perf_desktop_as_user_hint),
            desktopAsUser && nativeDesktopAvailable, nativeDesktopAvailable, onChange = onDesktopAsUser)
    }

}
