package com.taldevik.launcher.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.res.stringResource
import com.taldevik.launcher.R

// Label of the track picker's add button, showing how many tracks are picked.
internal class TrackPickerButtonText(
    private val picked: MutableState<Set<String>>,
) {

    @Composable
    fun RowScope.Content() {
                // The count is the size of a set of paths, so one track is counted once. Reading
                // picked.value here ties the label to changes of that state.
                Text(stringResource(R.string.soundtracks_add_count, picked.value.size))
    }
}
