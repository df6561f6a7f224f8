package com.taldevik.launcher.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.widthIn
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import com.taldevik.launcher.R
import kotlin.math.max
import kotlin.math.min

// Shows previous/next buttons, up to three page numbers on either side of the current page,
// shortcuts to the first and (when known) last page, and the current page as a chip.
@OptIn(ExperimentalLayoutApi::class)
@Composable
private fun RepoPager(current: Int, total: Int?, hasMore: Boolean, onPage: (Int) -> Unit, onJump: () -> Unit) {
    // Unknown total with more results acts as unbounded, so Next stays enabled; with no more
    // results the current page is treated as the last, which makes the forward range empty.
    val maxPage = total ?: if (hasMore) Int.MAX_VALUE else current
    FlowRow(modifier = Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(6.dp, Alignment.CenterHorizontally), verticalArrangement = Arrangement.spacedBy(6.dp), maxItemsInEachRow = Int.MAX_VALUE) {
        SecondaryButton(stringResource(R.string.boot_movie_repo_previous), current > 1, true, onClick = { onPage(current - 1) })
        // Shown only when page 1 falls outside the three-page window, so it never appears twice.
        if (current - 3 > 1) SecondaryButton("1", true, true, onClick = { onPage(1) })
        for (page in max(1, current - 3) until current) SecondaryButton(page.toString(), true, true, onClick = { onPage(page) })
        TabChip(current.toString(), true, Modifier.widthIn(min = 52.dp).heightIn(min = 44.dp), onJump)
        for (page in (current + 1)..min(current + 3, maxPage)) SecondaryButton(page.toString(), true, true, onClick = { onPage(page) })
        // Example: current 5, total 9 gives window 6..8 plus a shortcut to 9.
        if (total != null && current + 3 < total) SecondaryButton(total.toString(), true, true, onClick = { onPage(total) })
        SecondaryButton(stringResource(R.string.boot_movie_repo_next), current < maxPage, true, onClick = { onPage(current + 1) })
    }
}
