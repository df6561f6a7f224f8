package com.taldevik.launcher.ui

import android.content.Context
import android.net.Uri
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import com.taldevik.launcher.R
import com.taldevik.launcher.input.InputLayoutScreen
import com.taldevik.launcher.input.InputLibrary
import com.taldevik.launcher.input.InputRole
import com.taldevik.launcher.input.SavedInputLayout
import com.taldevik.launcher.input.newInputId

/**
 * Lists the saved layouts that support the current role, with a toggle for hidden ones and buttons
 * to create or import a layout.
 */
internal class InputSettingsGroupContent(
    private val layout: SavedInputLayout?,
    private val context: Context,
    private val onChanged: () -> Unit,
    private val host: MenuHost,
    private val libraryState: MutableState<InputLibrary>,
    private val roleState: MutableState<InputRole>,
    private val managingLayoutState: MutableState<SavedInputLayout?>,
    private val profileIdState: MutableState<String>,
    private val errorState: MutableState<String?>,
    private val pageState: MutableState<InputPage>,
    private val reuseState: MutableState<InputReuseRequest?>,
    private val importer: ManagedActivityResultLauncher<Array<String>, Uri?>,
    private val surfaceState: MutableState<Boolean>,
    private val namingState: MutableState<InputNameRequest?>,
) {
    @Composable
    operator fun invoke(scope: ColumnScope) {
        with(scope) {
            // Held with remember only, so the expanded list collapses again when this content
            // leaves composition or the activity is recreated.
            val expandedState = remember { mutableStateOf<Boolean>(false) }
            val visible = libraryState.value.layouts
                .filter { it.supports(roleState.value) }
                .let { visible ->
                    // Unused, non-builtin layouts stay hidden until the list is expanded.
                    val hidden = visible.filter {
                        // A layout always shows if it is the current one, a "builtin." layout,
                        // used by any profile, or bound through a selected binding.
                        val required = it.id == layout?.id || it.id.startsWith("builtin.") ||
                            libraryState.value.usersOfLayout(it.id).isNotEmpty() ||
                            libraryState.value.bindings.any { binding ->
                                binding.layoutId == it.id && libraryState.value.selectedBindings(binding.id)
                            }
                        !required
                    }
                    visible.filter { expandedState.value || it !in hidden }
                }
            visible.forEach {
                InputLayoutRow(
                    layout = it,
                    role = roleState.value,
                    designedFor = ((it.id == layout?.id) ?: false).takeIf<Boolean> { present -> present }?.let {
                        androidx.compose.ui.res.stringResource(R.string.input_current_layout)
                    },
                    onManage = remember(it) { { managingLayoutState.value = it } },
                    onReuse = remember(it, context, onChanged, host) {
                        {
                            // The replace choice from the request goes straight to useLayout, and
                            // the page moves to SOURCE only when update returns true.
                            reuseState.value = InputReuseRequest(it.name, true) { replace ->
                                if (
                                    update(context, onChanged, libraryState, errorState) { library ->
                                        library.useLayout(profileIdState.value, roleState.value, it.id, replace)
                                    }
                                ) go(host, pageState, InputPage.SOURCE)
                            }
                        }
                    },
                )
            }
            // Same rule as the hidden filter above, negated; the two must stay in step or the
            // toggle can appear with nothing to reveal.
            val hiddenPresets = libraryState.value.layouts
                .filter { it.supports(roleState.value) }
                .filter {
                    it.id != layout?.id &&
                        !it.id.startsWith("builtin.") &&
                        libraryState.value.usersOfLayout(it.id).isEmpty() &&
                        libraryState.value.bindings.none { binding ->
                            binding.layoutId == it.id && libraryState.value.selectedBindings(binding.id)
                        }
                }
            // With nothing hidden there is no toggle, and expandedState has no effect.
            if (hiddenPresets.isNotEmpty()) {
                PadTextButton(
                    onClick = remember { { expandedState.value = !expandedState.value } },
                    modifier = Modifier.padding(8.dp),
                ) {
                    ExpandToggleContent(
                        hiddenPresets = hiddenPresets,
                        expanded = expandedState,
                    )
                }
            }
            androidx.compose.foundation.layout.Row(
                horizontalArrangement = Arrangement.Start, verticalAlignment = Alignment.Top
            ) {
                PadTextButton(
                    onClick = remember(context, onChanged, host) {
                        {
                            // In onConfirm, layout is the new layout and shadows the constructor's
                            // layout; PRIMARY gets the MAIN screen, every other role gets
                            // SECONDARY.
                            namingState.value = InputNameRequest(
                                title = R.string.input_new_layout,
                                initial = "",
                                onConfirm = { name, _, _ ->
                                    val layout = SavedInputLayout(
                                        id = newInputId(), name = name,
                                        screen = if (roleState.value == InputRole.PRIMARY) InputLayoutScreen.MAIN else InputLayoutScreen.SECONDARY
                                    )
                                    if (
                                        update(context, onChanged, libraryState, errorState) {
                                            // The layout is added before useLayout so its id is
                                            // already in the library when it is assigned, always
                                            // with replace set to true.
                                            it.withLayout(layout).useLayout(profileIdState.value, roleState.value, layout.id, true)
                                        }
                                    ) {
                                        go(host, pageState, InputPage.SOURCE)
                                        surfaceState.value = true
                                    }
                                },
                            )
                        }
                    },
                    modifier = Modifier.padding(8.dp),
                ) { Text(stringResource(R.string.input_new_layout)) }
                PadTextButton(
                    onClick = remember(importer) {
                        {
                            importer.launch(
                                arrayOf("application/json", "text/plain", "application/octet-stream", "*/*")
                            )
                        }
                    },
                    modifier = Modifier.padding(8.dp).testTag("input-layout-import"),
                ) { Text(stringResource(R.string.input_import_layout)) }
            }
        }
    }
}
