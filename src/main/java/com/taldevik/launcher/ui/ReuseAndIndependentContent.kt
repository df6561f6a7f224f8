/*
 * Renders two navigation rows in a column for the current input profile. The first always leads to
 * the REUSE page. The second, for detaching, appears only when the library reports more than one
 * user of the preset's bindings, or of the layout when it is non-null and editable.
 */
package com.taldevik.launcher.ui

import android.content.Context
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.res.stringResource
import com.taldevik.launcher.R
import com.taldevik.launcher.input.InputLibrary
import com.taldevik.launcher.input.InputRole
import com.taldevik.launcher.input.SavedInputBindings
import com.taldevik.launcher.input.SavedInputLayout

/**
 * The detach click hands update a transform that calls usePart with the current profile id twice,
 * the current role and false; a null layout skips the layout check.
 */
@Composable
internal fun ColumnScope.ReuseAndIndependentContent(
    host: MenuHost,
    page: MutableState<InputPage>,
    library: MutableState<InputLibrary>,
    preset: SavedInputBindings,
    layout: SavedInputLayout?,
    profileId: MutableState<String>,
    role: MutableState<InputRole>,
    context: Context,
    onChanged: () -> Unit,
    error: MutableState<String?>,
) {
    // The click passes the host and page state to go with InputPage.REUSE.
    InputNavigationRow(stringResource(R.string.input_use_settings_from), stringResource(R.string.input_reuse_hint), onClick = { go(host, page, InputPage.REUSE) })
    // Detaching is only offered while the bindings or the editable layout are shared with other profiles
    if (library.value.usersOfBindings(preset.id).size > 1 || (layout?.editable == true && library.value.usersOfLayout(layout.id).size > 1)) InputNavigationRow(stringResource(R.string.input_make_independent), stringResource(R.string.input_independent_hint), Modifier.testTag("input-make-independent"), onClick = { update(context, onChanged, library, error) { it.usePart(profileId.value, role.value, profileId.value, false) } })
}
