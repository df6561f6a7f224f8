/*
 * Shows the status area under an addon result list. It shows a progress bar while results load, a
 * message with a retry chip after a failure, or a not-found message when a finished load returned
 * nothing. It reads the shared results object and the notice state. On retry it passes the same
 * mutable filter holders (target, text, category, sort) and notice back to load along with a page
 * number.
 */
package com.taldevik.launcher.ui

import android.content.Context
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.grid.LazyGridItemScope
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.taldevik.launcher.R
import com.taldevik.launcher.runtime.UserApps
import com.taldevik.launcher.runtime.WowAddonCatalog
import com.taldevik.launcher.runtime.WowAddons
import kotlinx.coroutines.CoroutineScope

private class AddonItemContent(
    private val results: AddonResults,
    private val link: CurseLink,
    private val app: UserApps.App?,
    private val scope: CoroutineScope,
    private val context: Context,
    private val sourceName: String,
    private val notice: MutableState<Int?>,
    private val target: MutableState<WowAddons.Target?>,
    private val text: MutableState<String?>,
    private val category: MutableState<WowAddonCatalog.Category?>,
    private val sort: MutableState<WowAddonCatalog.Sort?>,
) {
    @Composable
    operator fun invoke(itemScope: LazyGridItemScope) {
        Column(
            Modifier.fillMaxWidth().padding(vertical = 8.dp),
            verticalArrangement = Arrangement.spacedBy(8.dp),
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            // Branch order matters. A load in progress hides any earlier failure, a notice message
            // takes priority over the generic unreachable text, and "none found" appears only when
            // not loading and not failed. With items present and no failure, the column stays
            // empty.
            when {
                results.loading -> LinearProgressIndicator(Modifier.fillMaxWidth())
                results.failed != null && notice.value != null -> {
                    // The branch condition has just checked notice.value for null, which is why
                    // the non-null assertion is used here.
                    Text(stringResource(notice.value!!), color = MaterialTheme.colorScheme.onSurfaceVariant, fontSize = 13.sp)
                    BrowseChip(stringResource(R.string.stores_dl_retry), false) {
                        // Unlike the generic failure branch below, a retry after a notice always
                        // restarts from page 0, even when earlier pages are already loaded.
                        load(results, link, scope, target, text, category, sort, app, notice, context, 0)
                    }
                }
                results.failed != null -> {
                    Text(stringResource(R.string.addons_unreachable, sourceName), color = MaterialTheme.colorScheme.onSurfaceVariant, fontSize = 13.sp)
                    BrowseChip(stringResource(R.string.stores_dl_retry), false) {
                        // Retry the page that failed: the first one, or the one after the last loaded page
                        load(results, link, scope, target, text, category, sort, app, notice, context, if (results.items.isEmpty()) 0 else results.page + 1)
                    }
                }
                // This is reached only when results.failed is null and loading is false.
                results.items.isEmpty() -> Text(stringResource(R.string.addons_none_found), color = MaterialTheme.colorScheme.onSurfaceVariant, fontSize = 13.sp)
            }
        }
    }
}
