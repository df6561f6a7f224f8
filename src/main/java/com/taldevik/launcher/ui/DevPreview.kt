/*
 * Holds developer preview switches in Compose-observable state, along with the UI that starts,
 * shows and ends each preview. DevPreview wraps every switch in a MutableState behind a plain
 * property, so any composable that reads one recomposes when it flips. The sample helpers build
 * fake owned, installed and Steam data from the store shelves. The two pills appear only while
 * their preview is active and reset it to OFF when tapped. SessionDrawerPreview renders the real
 * drawer against local state, and UiZooSheet and LibraryPreviewButton are the entry points that
 * open preview choices.
 */
package com.taldevik.launcher.ui

import android.content.Context
import android.view.KeyEvent
import androidx.activity.compose.BackHandler
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Close
import androidx.compose.material.icons.outlined.Science
import androidx.compose.material.icons.outlined.Visibility
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Rect
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.onKeyEvent
import androidx.compose.ui.input.key.onPreviewKeyEvent
import androidx.compose.ui.input.key.type
import androidx.compose.ui.layout.boundsInRoot
import androidx.compose.ui.layout.onGloballyPositioned
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.taldevik.launcher.R
import com.taldevik.launcher.frontend.Library
import com.taldevik.launcher.gpu.FrameGen
import com.taldevik.launcher.gpu.Lossless
import com.taldevik.launcher.input.SecondScreenDisplay
import com.taldevik.launcher.input.SecondScreenMode
import com.taldevik.launcher.session.SessionPrefs
import com.taldevik.launcher.stores.CatalogItem
import com.taldevik.launcher.stores.Store
import com.taldevik.launcher.stores.StoresState

/**
 * Callers read and write ordinary properties, while the private MutableState behind each one makes
 * composables that read it recompose on change. The state is process-wide in-memory state. Only
 * the shortcuts flag is also persisted, and only when set through setShortcuts.
 */
object DevPreview {
    /**
     * OFF is the value for which LibraryPreviewPill draws nothing and the picker labels the real
     * library.
     */
    private val libraryState = mutableStateOf(LibraryPreview.OFF)
    /**
     * Null means no drawer preview. SessionDrawerPreview returns early on null, and its close
     * action sets this back to null.
     */
    private val drawerState = mutableStateOf<DrawerPreview?>(null)
    /**
     * OFF hides SteamHomePreviewPill. Any value other than NONE and FEW is labelled as the "many"
     * case.
     */
    private val steamHomeState = mutableStateOf(SteamHomePreview.OFF)
    private val openSteamState = mutableStateOf(false)
    private val zooState = mutableStateOf(false)
    private val shortcutsState = mutableStateOf(false)
    private val openLibraryState = mutableStateOf(false)

    var library: LibraryPreview
        get() = libraryState.value
        set(value) { libraryState.value = value }

    var drawer: DrawerPreview?
        get() = drawerState.value
        set(value) { drawerState.value = value }

    var steamHome: SteamHomePreview
        get() = steamHomeState.value
        set(value) { steamHomeState.value = value }

    var openSteam: Boolean
        get() = openSteamState.value
        set(value) { openSteamState.value = value }

    var zoo: Boolean
        get() = zooState.value
        set(value) { zooState.value = value }

    var shortcuts: Boolean
        get() = shortcutsState.value
        set(value) { shortcutsState.value = value }

    /**
     * Assigning the shortcuts property directly changes only the in-memory value. This method
     * updates memory first and then also writes the flag to SessionPrefs so it is stored.
     */
    fun setShortcuts(context: Context, on: Boolean) {
        shortcuts = on
        SessionPrefs.setPreviewShortcuts(context, on)
    }

    var openLibrary: Boolean
        get() = openLibraryState.value
        set(value) { openLibraryState.value = value }
}

/** How many games per store count as installed in the sample library. */
private const val SAMPLE_INSTALLED = 3

/** Up to 24 non-mature, distinct items from the store's real shelves, marked as owned. */
fun sampleOwned(store: Store): List<CatalogItem> =
    (StoresState.shelves[store]?.all ?: emptyList())
        .filter { !it.mature }
        .distinctBy { it.id }
        .take(24)
        .map { it.copy(owned = true) }

/** The first few owned games of every store are reported as installed. */
fun sampleInstalled(owned: Map<Store, List<CatalogItem>>): Set<String> =
    owned.values
        .flatMap { games -> games.take(SAMPLE_INSTALLED).map { it.key } }
        .toSet()

/** Fake Steam games, each one day older than the previous. */
fun sampleSteamHomeGames(count: Int): List<Library.SteamGame> =
    listOf(
        "Portal 2",
        "Hades",
        "Celeste",
        "Stardew Valley",
        "Hollow Knight",
        "Balatro",
        "Dead Cells",
        "Terraria",
        "Vampire Survivors",
        "Slay the Spire",
        "Cuphead",
        "Inscryption",
    ).take(count).mapIndexed { i, name ->
        Library.SteamGame(
            1000 + i,
            name,
            null,
            "steam",
            lastPlayed = 1_700_000_000_000L - i * 86_400_000L,
        )
    }

/**
 * Draws nothing while steamHome is OFF. Otherwise it shows a round-ended pill naming the active
 * mode. A tap anywhere on it sets steamHome to OFF, which recomposes this pill away.
 */
@Composable
fun SteamHomePreviewPill(modifier: Modifier = Modifier) {
    val mode = DevPreview.steamHome
    // Returning before any theme or resource lookup keeps the composable empty when no preview
    // runs.
    if (mode == SteamHomePreview.OFF) return
    val colors = MaterialTheme.colorScheme
    val palette = LocalPalette.current
    // OFF has already returned, so the else branch covers every remaining mode except NONE and
    // FEW. A new enum value would therefore show the "many" label.
    val label = stringResource(
        when (mode) {
            SteamHomePreview.NONE -> R.string.dev_preview_steam_none
            SteamHomePreview.FEW -> R.string.dev_preview_steam_few
            else -> R.string.dev_preview_steam_many
        }
    )
    val endLabel = stringResource(R.string.dev_preview_end)
    // The whole row is the click target. The close icon inside has no handler of its own.
    Row(
        modifier = modifier
            .background(colors.surface, CircleShape)
            .border(1.dp, palette.signal, CircleShape)
            .clickable(onClickLabel = endLabel, role = Role.Button) {
                DevPreview.steamHome = SteamHomePreview.OFF
            }
            .padding(start = 14.dp, top = 8.dp, end = 10.dp, bottom = 8.dp)
            .testTag("dev-preview-steam-end"),
        horizontalArrangement = Arrangement.spacedBy(10.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // This icon is decorative, so it carries no content description.
        Icon(Icons.Outlined.Visibility, contentDescription = null, modifier = Modifier.size(18.dp), tint = palette.signal)
        Text(
            stringResource(R.string.dev_preview_banner, label),
            color = colors.onBackground,
            fontSize = 13.sp,
            fontWeight = FontWeight.SemiBold,
        )
        // The click is handled by the row, so this icon only supplies the accessibility text for
        // ending the preview.
        Icon(Icons.Filled.Close, contentDescription = endLabel, modifier = Modifier.size(18.dp), tint = colors.onSurfaceVariant)
    }
}

/**
 * Follows the same pattern as SteamHomePreviewPill for the library preview, with its own test tag.
 * Tapping it sets library to OFF.
 */
@Composable
fun LibraryPreviewPill(modifier: Modifier = Modifier) {
    val mode = DevPreview.library
    if (mode == LibraryPreview.OFF) return
    val colors = MaterialTheme.colorScheme
    val palette = LocalPalette.current
    // After the OFF return, the else branch covers SAMPLE and any other mode not listed.
    val label = stringResource(
        when (mode) {
            LibraryPreview.NOTHING_INSTALLED -> R.string.dev_preview_library_nothing_installed
            LibraryPreview.SIGNED_OUT -> R.string.dev_preview_library_signed_out
            else -> R.string.dev_preview_library_sample
        }
    )
    val endLabel = stringResource(R.string.dev_preview_end)
    Row(
        modifier = modifier
            .background(colors.surface, CircleShape)
            .border(1.dp, palette.signal, CircleShape)
            .clickable(onClickLabel = endLabel, role = Role.Button) {
                DevPreview.library = LibraryPreview.OFF
            }
            .padding(start = 14.dp, top = 8.dp, end = 10.dp, bottom = 8.dp)
            .testTag("dev-preview-end"),
        horizontalArrangement = Arrangement.spacedBy(10.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Icon(Icons.Outlined.Visibility, contentDescription = null, modifier = Modifier.size(18.dp), tint = palette.signal)
        Text(
            stringResource(R.string.dev_preview_banner, label),
            color = colors.onBackground,
            fontSize = 13.sp,
            fontWeight = FontWeight.SemiBold,
        )
        Icon(Icons.Filled.Close, contentDescription = endLabel, modifier = Modifier.size(18.dp), tint = colors.onSurfaceVariant)
    }
}

/**
 * Shows the session drawer over a backdrop with local, throw-away state so its
 * layouts can be inspected without a running game.
 */
@Composable
fun SessionDrawerPreview(secondScreens: List<SecondScreenDisplay>) {
    // The drawer kind is read once per composition. Clearing DevPreview.drawer recomposes this
    // function into nothing.
    val which = DevPreview.drawer ?: return
    val context = LocalContext.current
    // Remembered so the same lambda instance is reused across recompositions and handed to several
    // drawer actions.
    val close: () -> Unit = remember { { DevPreview.drawer = null } }
    var page by remember { mutableStateOf(SessionDrawerPage.CONTROLLER) }
    // This is delegated state, so the remembered back lambda reads its current value at each call
    // instead of a value captured when the lambda was created.
    var subPageOpen by remember { mutableStateOf(false) }
    // Only changes to this count matter. Each back press made while a sub page is open raises it
    // by one, and the new value reaches SessionDrawer as backRequests.
    var backRequests by remember { mutableStateOf(0) }
    // While a sub page is open, back is forwarded to the drawer; otherwise it ends the preview.
    val back: () -> Any = remember { { if (subPageOpen) backRequests++ else close() } }
    // System back goes through the same routing as the B button.
    BackHandler { back() }

    // These start from the stored session preferences. The on* callbacks below only assign these
    // local vars, so changes made in the preview are lost when it closes.
    var hudEnabled by remember { mutableStateOf(SessionPrefs.hudEnabled(context)) }
    var touchMode by remember { mutableStateOf(SessionPrefs.touchMode(context)) }
    var oscMode by remember { mutableStateOf(SessionPrefs.oscMode(context)) }
    var fexPreset by remember { mutableStateOf(SessionPrefs.fexPreset(context)) }
    var backActionsInverted by remember { mutableStateOf(SessionPrefs.backActionsInverted(context)) }
    // The suspend policy is looked up under "steam" only for the STEAM preview. GAME and DESKTOP
    // both read the "desktop" policy.
    var suspendPolicy by remember { mutableStateOf(SessionPrefs.suspendPolicy(context, if (which == DrawerPreview.STEAM) "steam" else "desktop")) }
    // Frame generation, second-screen mode and the fps cap start from fixed defaults rather than
    // preferences. The fps cap starts at 0.
    var frameGenMode by remember { mutableStateOf(FrameGen.Mode.OFF) }
    var secondScreenMode by remember { mutableStateOf(SecondScreenMode.NONE) }
    var fpsCap by remember { mutableStateOf(0) }

    val isSteam = which == DrawerPreview.STEAM
    val isDesktop = which == DrawerPreview.DESKTOP
    // A game title appears only for GAME, and the Steam menu and QAM handlers are non-null only for
    // STEAM. Every other action is a no-op or closes the preview.
    val actions = DrawerActions(
        steam = isSteam,
        title = if (which == DrawerPreview.GAME) stringResource(R.string.session_title_game) else null,
        isHomeApp = false,
        androidApps = emptyList(),
        hudOn = hudEnabled,
        frameGen = frameGenMode,
        lossless = Lossless.State.NONE,
        oscMode = oscMode,
        suspendPolicy = suspendPolicy,
        backActionsInverted = backActionsInverted,
        touchMode = touchMode,
        touchAuto = stringResource(R.string.session_touch_auto_direct),
        fexPreset = fexPreset,
        secondScreenMode = secondScreenMode,
        secondScreenDisplays = secondScreens,
        selectedSecondScreenDisplay = secondScreens.firstOrNull()?.id ?: -1,
        onHud = { hudEnabled = it },
        onFrameGenPick = { frameGenMode = it },
        fpsLimit = fpsCap,
        onFpsLimit = { fpsCap = it },
        onKeyboard = {},
        onHardwareKeyboard = {},
        onSteamMenu = if (isSteam) ({}) else null,
        onQam = if (isSteam) ({}) else null,
        onOsc = { oscMode = it },
        onSuspendPolicy = { suspendPolicy = it },
        onBackActionsInverted = { backActionsInverted = it },
        onTouch = { touchMode = it },
        onFexPreset = { fexPreset = it },
        onSecondScreenMode = { secondScreenMode = it },
        onSecondScreenDisplay = {},
        onLaunchAndroidApp = { _, _ -> },
        onBackground = close,
        onShareLogs = {},
        onStop = close,
        onClose = close,
    )

    // The key handlers sit on the full-screen container, so they see gamepad keys from anywhere in
    // the previewed drawer.
    Box(
        Modifier
            .fillMaxSize()
            .testTag("dev-preview-drawer")
            .onPreviewKeyEvent { e ->
                // Shoulder buttons page through the drawer.
                val step = when (e.nativeKeyEvent.keyCode) {
                    // A step of -1 or 1 picks the page direction. Any other key returns false from
                    // the preview pass and continues to the drawer.
                    KeyEvent.KEYCODE_BUTTON_L1 -> -1
                    KeyEvent.KEYCODE_BUTTON_R1 -> 1
                    else -> return@onPreviewKeyEvent false
                }
                // The matching key-up is consumed too but does not move the page, so each press
                // advances exactly one page.
                if (e.type == KeyEventType.KeyDown) {
                    val pages = SessionDrawerPage.entries
                    // Using mod instead of % keeps the index non-negative, so paging wraps around.
                    // With n pages, pressing L1 on ordinal 0 gives (0 - 1).mod(n) = n - 1, the
                    // last page.
                    page = pages[(page.ordinal + step).mod(pages.size)]
                }
                // Because this runs in the preview pass, before children, the drawer itself never
                // receives L1 or R1.
                true
            }
            .onKeyEvent { e ->
                // The B button acts as back and is always consumed.
                if (e.nativeKeyEvent.keyCode != KeyEvent.KEYCODE_BUTTON_B) {
                    // onKeyEvent runs only after children decline an event, so B reaches this
                    // handler only when the drawer has not consumed it.
                    false
                } else {
                    // Checking for a zero repeat count makes a held B trigger back only once.
                    if (e.type == KeyEventType.KeyDown && e.nativeKeyEvent.repeatCount == 0) {
                        back()
                    }
                    true
                }
            }
            .background(
                Brush.linearGradient(
                    listOf(Color(0xFF1B2A3A), Color(0xFF0B0F14), Color(0xFF2A1B2E))
                )
            )
    ) {
        // The backdrop label sits in the bottom-left corner, behind the drawer drawn after it.
        Text(
            stringResource(R.string.dev_preview_drawer_backdrop),
            modifier = Modifier.align(Alignment.BottomStart).padding(24.dp),
            color = Color.White.copy(alpha = 0.5f),
            fontSize = 13.sp,
        )
        // onSubPageChange keeps subPageOpen in step with the drawer, which decides whether back is
        // forwarded as a backRequest or closes the preview.
        SessionDrawer(
            true,
            page,
            true,
            { page = it },
            actions,
            backRequests = backRequests,
            onSubPageChange = { subPageOpen = it },
        )
    }
}

/**
 * The sheet is visible while DevPreview.zoo is true. Both the header button and the rows close it
 * by setting zoo to false.
 */
@Composable
fun UiZooSheet() {
    val close: () -> Unit = remember { { DevPreview.zoo = false } }
    // Visibility is driven directly by the zoo flag, so setting it from elsewhere also opens or
    // closes the sheet.
    SideSheet(DevPreview.zoo, close, null, "ui-zoo-sheet") {
        PageHeader(stringResource(R.string.dev_ui_zoo)) {
            IconButton(onClick = close) {
                Icon(Icons.Filled.Close, contentDescription = null)
            }
        }
        // The weight makes the column take the height left under the header, so only the groups
        // and the note scroll.
        Column(
            Modifier
                .weight(1f)
                .verticalScroll(rememberScrollState())
        ) {
            val show = stringResource(R.string.dev_ui_zoo_show)
            SettingsGroup(stringResource(R.string.dev_preview_drawer)) {
                // Each row starts its preview and closes the sheet so the preview can be seen.
                with(UiZooDrawerRows(show, close)) { invoke() }
            }
            SettingsGroup(stringResource(R.string.dev_preview_steam_home)) {
                with(UiZooSteamRows(show, close)) { invoke() }
            }
            SettingsGroup(stringResource(R.string.dev_preview_library)) {
                with(UiZooLibraryRows(show, close)) { invoke() }
            }
            Text(
                stringResource(R.string.dev_ui_zoo_note),
                modifier = Modifier.padding(horizontal = 14.dp, vertical = 8.dp),
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                fontSize = 12.sp,
            )
        }
    }
}

/**
 * Shows a header button that opens an anchored picker listing the four library preview modes with
 * their labels.
 */
@Composable
fun LibraryPreviewButton() {
    val palette = LocalPalette.current
    val title = stringResource(R.string.dev_preview_library)
    // The anchor stays null until the box has been laid out at least once.
    var anchor by remember { mutableStateOf<Rect?>(null) }
    // Remember keys are compared with equals, and lists compare by content. The fresh list built
    // on each recomposition therefore does not recreate the click lambda.
    val options = listOf(
        LibraryPreview.OFF to R.string.dev_preview_real,
        LibraryPreview.NOTHING_INSTALLED to R.string.dev_preview_library_nothing_installed,
        LibraryPreview.SIGNED_OUT to R.string.dev_preview_library_signed_out,
        LibraryPreview.SAMPLE to R.string.dev_preview_library_sample,
    )
    // The button's bounds relative to the root are refreshed on every layout, so the picker
    // follows the button if it moves.
    Box(Modifier.onGloballyPositioned { anchor = it.boundsInRoot() }) {
        HeaderIconButton(
            stringResource(R.string.dev_preview_shortcut),
            Icons.Outlined.Science,
            "library-preview",
            onClick = remember(palette, options, title) {
                {
                    // The picker is anchored to the button, so it needs its bounds first.
                    val rect = anchor
                    // A tap that arrives before the first layout has no anchor and does nothing.
                    if (rect != null) {
                        // The picker is given the anchor rectangle, the signal color and the
                        // number of options, and draws its rows through LibraryPreviewStep with
                        // the title and option list.
                        Steps.ask(
                            StepAsk(
                                rect,
                                StepSide.Left,
                                palette.signal,
                                8.dp,
                                options.size,
                                header = {
                                    Icon(Icons.Outlined.Science, contentDescription = null, tint = palette.signal)
                                },
                                // options.size, passed above, sets how many rows reveal.
                                body = { with(LibraryPreviewStep(title, options)) { invoke() } },
                            )
                        )
                    }
                }
            },
        )
    }
}
