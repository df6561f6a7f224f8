package com.taldevik.launcher.ui

import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.res.stringResource
import com.taldevik.launcher.R
import com.taldevik.launcher.storage.Leftover

/** Remove button of a single leftover; it only opens the confirmation for [l]. */
@Composable
internal fun GameDataViewRemoveLeftoverButton(busy: Boolean, l: Leftover, confirm: MutableState<Leftover?>) {
    // Keyed on l so each row's handler stores its own leftover, not one captured in an earlier
    // composition.
    SecondaryButton(
        stringResource(R.string.storage_remove),
        !busy,
        true,
        onClick = remember(l) { { confirm.value = l } },
    )
}
