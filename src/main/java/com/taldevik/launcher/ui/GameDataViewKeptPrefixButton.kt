package com.taldevik.launcher.ui

import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.res.stringResource
import com.taldevik.launcher.R
import com.taldevik.launcher.storage.KeptPrefix

/** Reset or remove button of a kept prefix; it only opens the confirmation for [k]. */
@Composable
internal fun GameDataViewKeptPrefixButton(
    reset: Boolean,
    busy: Boolean,
    k: KeptPrefix,
    confirmKept: MutableState<KeptPrefix?>,
) {
    // reset only picks the label. Both variants store k the same way, so the confirmation must
    // tell reset from removal.
    SecondaryButton(
        stringResource(if (reset) R.string.storage_reset_prefix else R.string.storage_remove),
        !busy,
        true,
        onClick = remember(k) { { confirmKept.value = k } },
    )
}
