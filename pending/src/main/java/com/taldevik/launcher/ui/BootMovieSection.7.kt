package com.taldevik.launcher.ui

import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Search
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateMapOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.produceState
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.taldevik.launcher.R
import com.taldevik.launcher.session.SteamDeckRepo
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

// Installs outlive the tab, so they run in a scope of their own.
private val installScope = CoroutineScope(SupervisorJob() + Dispatchers.Main)

// Post id -> install progress of the running install.
private val installProgress = mutableStateMapOf<String, Int>()

@Composable
private fun RepoTab(actions: ModeSettingsActions) {
    // This is the file-level map, so it keeps its entries across visits to the tab. Cards show the
    // progress of an install started before the tab was reopened.
    val progress = installProgress
    val app = LocalContext.current.applicationContext
    val scope = rememberCoroutineScope()

    var sort by rememberSaveable { mutableStateOf(SteamDeckRepo.Sort.TRENDING) }
    var device by rememberSaveable { mutableStateOf<String?>(null) }
    var query by rememberSaveable { mutableStateOf("") }
    var page by rememberSaveable { mutableIntStateOf(1) }
    // Bumped by "Retry" to fetch the same page again.
    var retryKey by remember { mutableIntStateOf(0) }
    var showSearch by remember { mutableStateOf(false) }
    var showGoTo by remember { mutableStateOf(false) }
    var preview by remember { mutableStateOf<SteamDeckRepo.Post?>(null) }
    // Empty until the first read finishes, so every card starts out as not installed.
    var installed by remember { mutableStateOf(emptySet<String>()) }

    val snapshot = rememberMovies(0, actions.onBootMovieChanged)
    val chosen = snapshot?.selected

    // Id of the repo post the chosen boot movie came from, if any.
    val inUse by produceState<String?>(null, chosen) {
        // Keyed on chosen. The previous id stays shown until the new lookup returns.
        value = withContext(Dispatchers.IO) { BootMovieCatalog.repoPostId(app, chosen) }
    }

    // Re-read the installed posts whenever an install starts or ends.
    LaunchedEffect(progress.size) {
        installed = withContext(Dispatchers.IO) { BootMovieCatalog.repoInstalledIds(app) }
    }

    val result by produceState<SteamDeckRepo.Page?>(null, sort, device, query, page, retryKey) {
        // Resetting to null first shows the working text while the new page loads, instead of the
        // previous page's posts.
        value = null
        value = withContext(Dispatchers.IO) { SteamDeckRepo.page(sort, device, query, page) }
    }

    // Not keyed on page, so moving between pages does not fetch the page count again.
    val last by produceState<Int?>(null, sort, device, query, retryKey) {
        value = null
        value = withContext(Dispatchers.IO) { SteamDeckRepo.lastPage(sort, device, query) }
    }

    // Keep the page in range once the page count is known.
    LaunchedEffect(last) {
        // Lowering page also restarts the page fetch. For example, page 7 with a last page of 5
        // becomes page 5.
        last?.let { if (page > it) page = it }
    }

    // Only one install runs at a time.
    val installPost = { post: SteamDeckRepo.Post ->
        if (progress.isEmpty()) {
            // The entry goes in before the coroutine starts, so a second tap in the same frame
            // already finds the map non-empty and is ignored. The size change from 0 to 1 also
            // triggers the re-read of installed posts.
            progress[post.id] = 0
            // Runs in installScope rather than the tab's scope, so leaving the tab does not cancel
            // a download halfway.
            installScope.launch {
                try {
                    withContext(Dispatchers.IO) {
                        BootMovieCatalog.repoInstall(app, post) { pct -> progress[post.id] = pct }
                    }
                    // Reached only when repoInstall returns normally, so a failed install never
                    // reports a changed boot movie.
                    actions.onBootMovieChanged()
                } finally {
                    // Cleared even when the install throws or is cancelled; otherwise the map
                    // stays non-empty and every later install is blocked.
                    progress.remove(post.id)
                }
            }
        }
    }

    val removePost: (SteamDeckRepo.Post) -> Unit = { post ->
        scope.launch {
            withContext(Dispatchers.IO) { BootMovieCatalog.repoRemove(app, post) }
            actions.onBootMovieChanged()
        }
    }

    Column(
        Modifier
            .fillMaxWidth()
            .padding(horizontal = 10.dp)
            .padding(bottom = 12.dp),
        verticalArrangement = Arrangement.spacedBy(8.dp),
    ) {
        Row(
            Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.spacedBy(6.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Box(Modifier.weight(1f)) {
                ListRow(compact = true, onClick = { showSearch = true }) { _ ->
                    Icon(
                        Icons.Filled.Search,
                        contentDescription = null,
                        modifier = Modifier.size(18.dp),
                        tint = MaterialTheme.colorScheme.onSurfaceVariant,
                    )
                    Text(
                        if (query.isEmpty()) stringResource(R.string.boot_movie_repo_search) else query,
                        Modifier.weight(1f),
                        color = if (query.isEmpty()) MaterialTheme.colorScheme.onSurfaceVariant
                        else MaterialTheme.colorScheme.onBackground,
                        fontSize = 14.sp,
                        overflow = TextOverflow.Ellipsis,
                        maxLines = 1,
                    )
                }
            }
            if (query.isNotEmpty()) {
                // Clearing the query returns to page 1 as well.
                SecondaryButton(
                    stringResource(R.string.boot_movie_repo_clear),
                    compact = true,
                    onClick = {
                        query = ""
                        page = 1
                    },
                )
            }
        }

        Row(
            Modifier.horizontalScroll(rememberScrollState()),
            horizontalArrangement = Arrangement.spacedBy(6.dp),
        ) {
            // Each filter change returns to page 1, because the old page number may not exist
            // under the new filter.
            TabChip(stringResource(R.string.boot_movie_repo_all), device == null) {
                device = null
                page = 1
            }
            TabChip(stringResource(R.string.boot_movie_repo_deck), device == "steam_deck") {
                device = "steam_deck"
                page = 1
            }
            TabChip(stringResource(R.string.boot_movie_repo_machine), device == "steam_machine") {
                device = "steam_machine"
                page = 1
            }
        }

        Row(
            Modifier.horizontalScroll(rememberScrollState()),
            horizontalArrangement = Arrangement.spacedBy(6.dp),
        ) {
            // The enum's declaration order sets the order of the chips.
            SteamDeckRepo.Sort.values().forEach { s ->
                val label = when (s) {
                    SteamDeckRepo.Sort.TRENDING -> R.string.boot_movie_repo_trending
                    SteamDeckRepo.Sort.DOWNLOADS -> R.string.boot_movie_repo_downloads
                    SteamDeckRepo.Sort.LIKES -> R.string.boot_movie_repo_likes
                    SteamDeckRepo.Sort.NEWEST -> R.string.boot_movie_repo_newest
                }
                // Changing the sort also returns to page 1.
                TabChip(stringResource(label), sort == s) {
                    sort = s
                    page = 1
                }
            }
        }

        // A null result means the fetch for the current keys is still running.
        when (val r = result) {
            null -> Text(
                stringResource(R.string.common_working),
                Modifier.padding(vertical = 12.dp),
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                fontSize = 13.sp,
            )
            is SteamDeckRepo.Page.Failed -> Row(
                horizontalArrangement = Arrangement.spacedBy(10.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                Text(
                    stringResource(R.string.boot_movie_repo_failed),
                    Modifier.weight(1f),
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                    fontSize = 13.sp,
                )
                SecondaryButton(
                    stringResource(R.string.boot_movie_repo_retry),
                    compact = true,
                    onClick = { retryKey++ },
                )
            }
            is SteamDeckRepo.Page.Ok -> {
                // The pager below still renders on an empty page, so the user can page back.
                if (r.posts.isEmpty()) {
                    Text(
                        stringResource(R.string.boot_movie_repo_empty),
                        Modifier.padding(vertical = 12.dp),
                        color = MaterialTheme.colorScheme.onSurfaceVariant,
                        fontSize = 13.sp,
                    )
                }
                r.posts.chunked(2).forEach { rowPosts ->
                    Row(
                        Modifier.fillMaxWidth(),
                        horizontalArrangement = Arrangement.spacedBy(8.dp),
                    ) {
                        rowPosts.forEach { post ->
                            RepoCard(
                                post,
                                installed.contains(post.id),
                                post.id == inUse,
                                progress[post.id],
                                progress.isNotEmpty(),
                                Modifier.weight(1f),
                                { preview = post },
                                { installPost(post) },
                                { removePost(post) },
                            )
                        }
                        // Keeps a lone card at half width.
                        if (rowPosts.size == 1) {
                            Box(Modifier.weight(1f))
                        }
                    }
                }
                // The third argument is true only when this page holds 12 or more posts.
                RepoPager(
                    page,
                    last,
                    r.posts.size >= 12,
                    { page = it },
                    { showGoTo = true },
                )
            }
        }
    }

    if (showSearch) {
        TextEntryDialog(
            stringResource(R.string.boot_movie_repo_search),
            query,
            false,
            stringResource(R.string.stores_search_open),
            { value ->
                if (value != query) {
                    // Page is reset only when the text really changed, so confirming the same
                    // query keeps the current page.
                    query = value
                    page = 1
                }
            },
            { showSearch = false },
        )
    }

    if (showGoTo) {
        // Input that is not a number is ignored. The page is clamped to 1..last, so with a last
        // page of 5 an input of 9 gives 5 and 0 gives 1. While last is unknown only the lower
        // bound applies, so 9 stays 9.
        TextEntryDialog(
            stringResource(R.string.boot_movie_repo_go_to_page),
            page.toString(),
            true,
            stringResource(R.string.common_ok),
            { value ->
                value.toIntOrNull()?.let { n ->
                    page = n.coerceIn(1, maxOf(1, last ?: n))
                }
            },
            { showGoTo = false },
        )
    }

    preview?.let { post ->
        PreviewDialog(
            post,
            installed.contains(post.id),
            post.id == inUse,
            progress[post.id],
            progress.isNotEmpty(),
            { installPost(post) },
            { removePost(post) },
            { preview = null },
        )
    }
}
