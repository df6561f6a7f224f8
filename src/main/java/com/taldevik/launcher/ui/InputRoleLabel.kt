package com.taldevik.launcher.ui

import androidx.compose.runtime.Composable
import androidx.compose.ui.res.stringResource
import com.taldevik.launcher.R
import com.taldevik.launcher.input.InputRole

/** The name of an input role: the physical controller, the main screen or the second screen. */
@Composable
internal fun roleLabel(role: InputRole): String = stringResource(
    when (role) {
        InputRole.PHYSICAL -> R.string.input_role_physical
        InputRole.PRIMARY -> R.string.input_role_primary
        InputRole.SECONDARY -> R.string.input_role_secondary
    },
)
