package com.taldevik.launcher.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.taldevik.launcher.R
import com.taldevik.launcher.session.SessionState

private const val DEFAULT_PAGE = "telemetry"
/**
 * The page picked on a fresh game start, while DEFAULT_PAGE is the fallback on opening.
 */
private const val GAME_PAGE = "telemetry"

/** Pure: honour the stored tab if it's still present, else Telemetry,
 *  else the first available. */
fun pickBottomPage(remembered: String?, ids: List<String>): String? =
    ids.firstOrNull { it == remembered } ?: ids.firstOrNull { it == DEFAULT_PAGE } ?: ids.firstOrNull()

/** Pure: the page for a fresh game start — the given page if it's still
 *  present, else Telemetry, else null (keep the current page). */
fun pageForGameStart(ids: List<String>, remembered: String? = null): String? =
    remembered?.takeIf { it in ids } ?: GAME_PAGE.takeIf { it in ids }

private val MIN_TAB = 80.dp

/** The whole expanded drawer: the optional bottom-screen bar, a tab strip
 *  below it, an optional content slot, and the selected page filling the rest. */
@Composable
fun BottomDashboard(
    pages: List<BottomPage>,
    remembered: String?,
    onPage: (String) -> Unit,
    model: BottomBarModel? = null,
    gameStarts: Int = 0,
    gamePage: () -> String? = { null },
    content: (@Composable (String?) -> Unit)? = null,
) {
    val c = MaterialTheme.colorScheme
    // No remember keys, so the starting page is picked once; later changes to remembered or pages
    // do not reset it.
    var current by remember {
        mutableStateOf(
            gamePage()?.takeIf { g -> pages.any { it.id == g } } ?: pickBottomPage(remembered, pages.map { it.id })
        )
    }
    /** The counter as composed; the tab only jumps when a game starts after this point. */
    val startsWhenOpened = remember { gameStarts }

    LaunchedEffect(gameStarts) {
        // LaunchedEffect also runs on first composition; the counter still equals its opening
        // value then, so opening the drawer keeps the remembered tab.
        if (gameStarts != startsWhenOpened) {
            // A null result leaves the current page as it is.
            pageForGameStart(pages.map { it.id }, gamePage())?.let { current = it }
        }
    }

    // Falls back to the first page when current is null or no longer in pages.
    val page = pages.firstOrNull { it.id == current } ?: pages.firstOrNull()

    Column(Modifier.fillMaxSize().background(c.background)) {
        /* The bottom-screen bar sits above the page tabs; hidden when there is
         * no model. */
        if (model != null) BottomScreenBar(model)
        BoxWithConstraints(
            modifier = Modifier
                .fillMaxWidth()
                .padding(start = 12.dp, end = 12.dp, bottom = 8.dp)
                .height(56.dp),
        ) {
            val gap = 6.dp
            // Dp divided by Int, e.g. maxWidth 360dp and 5 pages: (360 - 4*6) / 5 = 67.2dp, under
            // 80dp, so the strip scrolls; with 4 pages it is 85.5dp and the cells share the width.
            // With no pages this divides by zero, so scrolls checks isNotEmpty first.
            val perTab = (maxWidth - gap * (pages.size - 1)) / pages.size
            val scrolls = pages.isNotEmpty() && perTab < MIN_TAB
            /* Too narrow for equal cells: fixed-width tabs in a horizontal scroll. */
            val scroll = if (scrolls) Modifier.horizontalScroll(rememberScrollState()) else Modifier
            Row(
                modifier = Modifier.fillMaxSize().then(scroll),
                horizontalArrangement = Arrangement.spacedBy(gap),
            ) {
                pages.forEach { p ->
                    val cell = if (scrolls) Modifier.width(MIN_TAB) else Modifier.weight(1f)
                    // Compares against the shown page rather than current, so the highlight
                    // matches what is displayed when current is stale.
                    PageTab(p, selected = p.id == page?.id, cell) {
                        // Set locally first so the tab switches even if the caller never feeds the
                        // choice back through remembered.
                        current = p.id
                        onPage(p.id)
                    }
                }
            }
        }
        /* Below the tabs: the optional content slot, then the selected page. */
        Column(
            modifier = Modifier.weight(1f).fillMaxWidth().padding(horizontal = 12.dp),
            verticalArrangement = Arrangement.spacedBy(10.dp),
        ) {
            // Receives null when there are no pages.
            content?.invoke(page?.id)
            Box(Modifier.weight(1f).fillMaxWidth().padding(bottom = 10.dp), contentAlignment = Alignment.TopStart) {
                page?.content() ?: Text(
                    stringResource(R.string.bottom_dashboard_empty),
                    color = c.onSurfaceVariant, fontSize = 15.sp,
                    modifier = Modifier.align(Alignment.Center),
                )
            }
        }
    }
}

@Composable
private fun PageTab(page: BottomPage, selected: Boolean, modifier: Modifier, onClick: () -> Unit) {
    val c = MaterialTheme.colorScheme
    val palette = LocalPalette.current
    val shape = RoundedCornerShape(14.dp)
    val label = stringResource(page.label)
    val labelColor = if (selected) palette.onSignal else c.onBackground

    // Clipped before the background so the selected fill keeps the rounded corners.
    Column(
        modifier = modifier.fillMaxHeight().clip(shape)
            .background(if (selected) palette.signal else Color.Transparent)
            .border(1.dp, if (selected) palette.signal else palette.line, shape)
            .semantics { contentDescription = label }
            .clickable(role = Role.Tab, onClick = onClick)
            /* Stable per-page handle for tests/automation. */
            .testTag("bottom-page-${page.id}")
            .padding(horizontal = 4.dp, vertical = 6.dp),
        horizontalAlignment = Alignment.CenterHorizontally,
        verticalArrangement = Arrangement.Center,
    ) {
        // No icon description; the tab's own semantics already carry the label.
        Icon(page.icon, null, Modifier.size(20.dp), tint = labelColor)
        Text(
            text = label,
            color = labelColor, fontSize = 11.sp, fontWeight = FontWeight.SemiBold,
            maxLines = 1, overflow = TextOverflow.Ellipsis,
            lineHeight = 13.sp, modifier = Modifier.padding(top = 2.dp),
        )
    }
}

/** The session's bottom pages on their own: the tab strip and the picked page, keeping the
 *  session's tab across openings. */
@Composable
fun BottomPagesPanel(pages: List<BottomPage>) {
    BottomDashboard(
        pages = pages,
        remembered = SessionBottomTab.picked(SessionState.sessionId),
        onPage = { SessionBottomTab.pick(SessionState.sessionId, it) },
    )
}
