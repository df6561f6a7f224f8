package com.taldevik.launcher.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.taldevik.launcher.stores.Store
import com.taldevik.launcher.stores.StoresState

/**
 * index must be valid for shown. A store missing from expired counts as not expired; only an
 * explicit true dims it.
 */
@Suppress("FunctionName")
// Leading indicator for a store chip: a plain filled dot when selected, StoreDot
// otherwise; dimmed unless the store is signed in and not expired.
internal fun StoreChipIndicator(
    shown: List<Store>
): @Composable (index: Int, selected: Boolean) -> Unit = { index, selected ->
    val signedIn = StoresState.isSignedIn(shown[index])
    val healthy = signedIn && StoresState.expired[shown[index]] != true
    if (selected) {
        // Full alpha when healthy, 0.35 otherwise.
        Box(
            Modifier
                .size(12.dp)
                .background(
                    sourceColours(shown[index].id).dot
                        .copy(alpha = if (healthy) 1f else 0.35f),
                    CircleShape
                )
        )
    } else {
        // Gets health, not just sign-in, so an expired store is dimmed here too.
        StoreDot(shown[index], healthy)
    }
}
