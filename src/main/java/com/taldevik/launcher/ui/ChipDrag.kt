package com.taldevik.launcher.ui

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import com.taldevik.launcher.stores.Store

/**
 * Snapshot state of a chip drag: the [store], the [from] and [target]
 * indices and the offset [x].
 */
internal class ChipDrag {
    /**
     * Each field is Compose snapshot state, so composition reading it recomposes on change; null
     * and -1 are the initial values.
     */
    var store by mutableStateOf<Store?>(null)
    var from by mutableIntStateOf(-1)
    var target by mutableIntStateOf(-1)
    var x by mutableFloatStateOf(0f)
}
