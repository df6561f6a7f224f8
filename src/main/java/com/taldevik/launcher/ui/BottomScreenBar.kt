/*
 * Draws the launcher's bottom-screen bar in Compose from a BottomBarModel. BottomScreenBar chooses
 * either a lone button row or that row with a tab strip below it. BarRow estimates the row's width
 * and makes the row scroll sideways when the estimate exceeds the space available. BarActions and
 * BarButton render the rounded buttons themselves. The second-screen picker is a chip whose
 * remembered expanded flag drives an anchored dropdown, and focusTarget decides which dropdown
 * item gets controller focus. Builder helpers assemble models and tabs, and two ComposeView
 * factories host the pad keys and the bar inside TaldeVikTheme.
 */
package com.taldevik.launcher.ui

import android.content.Context
import androidx.annotation.DrawableRes
import androidx.compose.foundation.LocalIndication
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.hoverable
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.interaction.collectIsFocusedAsState
import androidx.compose.foundation.interaction.collectIsHoveredAsState
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Close
import androidx.compose.material.icons.outlined.CropFree
import androidx.compose.material.icons.outlined.Dashboard
import androidx.compose.material.icons.outlined.DesktopAccessDisabled
import androidx.compose.material.icons.outlined.DesktopWindows
import androidx.compose.material.icons.outlined.ExpandLess
import androidx.compose.material.icons.outlined.ExpandMore
import androidx.compose.material.icons.outlined.Keyboard
import androidx.compose.material.icons.outlined.MenuBook
import androidx.compose.material.icons.outlined.MoreHoriz
import androidx.compose.material.icons.outlined.SportsEsports
import androidx.compose.material.icons.outlined.Terminal
import androidx.compose.material.icons.outlined.Tune
import androidx.compose.material.icons.outlined.ViewSidebar
import androidx.compose.material.icons.outlined.Wallpaper
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.platform.ComposeView
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.taldevik.launcher.R
import com.taldevik.launcher.input.DeckPanel
import com.taldevik.launcher.input.SecondScreenMode
import com.taldevik.launcher.session.SessionState

/** Height of the bar's button row. */
val BAR_HEIGHT = 64.dp

/**
 * Horizontal padding on each side of the row; it is counted twice in BarRow's width estimate and
 * also insets the tab strip.
 */
private val BAR_PAD = 12.dp
private val BAR_GAP = 8.dp

/**
 * Width budget per button in the estimate; it matches the 44dp size BarButton sizes itself to.
 */
private val BUTTON = 44.dp
/**
 * Estimate for the STEAM text button, whose real width depends on the label text, the font and its
 * 14dp padding, with a 44dp minimum.
 */
private val STEAM_WIDTH = 80.dp
/**
 * Budget reserved for a title in the estimate; the title itself takes the weighted slot and
 * ellipsizes when it runs out of room.
 */
private val MIN_TITLE = 72.dp
/**
 * Budget reserved for the picker in the estimate; the chip itself may grow up to PICKER_MAX_WIDTH.
 */
private val PICKER_WIDTH = 180.dp
private val PICKER_MAX_WIDTH = 240.dp

/**
 * The compact Deck-style bottom-screen bar: close on the left, an optional
 * page title or [ScreenPicker], then the page's extra actions, the rounded
 * menu and optional STEAM/QAM actions on the right. With [BottomBarModel.tabs]
 * set, a tab strip sits below the button row.
 */
@Composable
fun BottomScreenBar(
    model: BottomBarModel,
    modifier: Modifier = Modifier,
) {
    // Tabs are optional; without them the bar is a single 64dp row.
    val tabs = model.tabs
    if (tabs == null) {
        // Without tabs, the caller's modifier goes straight onto the row.
        BarRow(model, modifier)
    } else {
        // With tabs, the caller's modifier moves to this column, so the bar's height becomes the
        // row plus the tab strip.
        Column(
            modifier = modifier.fillMaxWidth().blockTouches(),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start,
        ) {
            // BarRow gets no modifier here, so the caller's modifier applies only once, on the
            // column.
            BarRow(model)
            // Tab strip centred below the button row.
            Box(
                modifier = Modifier.fillMaxWidth()
                    .padding(start = BAR_PAD, end = BAR_PAD, bottom = 8.dp),
                contentAlignment = Alignment.Center,
            ) {
                // Tabs are index-based: selected is a position in labels, and onSelect receives
                // the tapped index.
                TabStrip(
                    labels = tabs.labels,
                    selected = tabs.selected,
                    onSelect = tabs.onSelect,
                    modifier = Modifier.testTag("bottom-bar-tabs"),
                )
            }
        }
    }
}

/**
 * Lays out the button row. It sums an estimated width for the buttons that will actually be shown,
 * then picks between a fitting layout with a weighted middle slot and a horizontally scrolling
 * layout with natural widths.
 */
@Composable
private fun BarRow(model: BottomBarModel, modifier: Modifier = Modifier) {
    val cs = MaterialTheme.colorScheme
    BoxWithConstraints(modifier.fillMaxWidth().height(BAR_HEIGHT).blockTouches()) {
        // When the nominal (non-wrapping) width doesn't fit, the whole
        // horizontal row becomes one scrollable strip instead of clipping.
        val picker = model.picker
        // While a picker is shown, the rounded menu is reached through the picker's own list, so
        // the standalone menu button is dropped and left out of the count.
        val menu = if (picker != null) null else model.onMenu
        val title = model.title
        // Example: close, menu and QAM plus two extras gives count 5.
        val count = listOfNotNull(model.onClose, menu, model.onQam).size + model.extras.size
        // STEAM carries its own trailing gap because it is not part of count.
        val steam = if (model.onSteam != null) STEAM_WIDTH + BAR_GAP else 0.dp
        val leadingWidth = when {
            picker != null -> PICKER_WIDTH + BAR_GAP
            title != null -> MIN_TITLE + BAR_GAP
            else -> 0.dp
        }
        // Worked example: count 5 with STEAM and a title gives 24 + 5×44 + 4×8 + 88 + 80 = 444dp,
        // so a 400dp-wide bar scrolls.
        val nominal = BAR_PAD * 2 + BUTTON * count + BAR_GAP * (count - 1).coerceAtLeast(0) +
            steam + leadingWidth
        // Weights are applied only when this is true; in the scrolling layout every child keeps
        // its natural width.
        val ltr = maxWidth >= nominal
        Row(
            modifier = Modifier.fillMaxSize()
                .then(if (ltr) Modifier else Modifier.horizontalScroll(rememberScrollState()))
                .padding(horizontal = BAR_PAD, vertical = 10.dp),
            horizontalArrangement = Arrangement.spacedBy(BAR_GAP),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // Close is always first when present, so it stays at the left edge in both layouts.
            model.onClose?.let { onClose ->
                BarButton(
                    description = stringResource(R.string.common_close),
                    modifier = Modifier.testTag("bottom-bar-close"),
                    vector = Icons.Outlined.Close,
                    onClick = onClose,
                )
            }
            // When the row fits, a weighted picker, title or spacer slot pushes
            // the extras and the menu/STEAM/QAM actions to the right edge; in the
            // scrolling layout the slot keeps its natural width.
            if (picker != null) {
                // Test tag for the chip, which sits inside the box that carries the weight.
                val pickerModifier = Modifier.testTag("bottom-bar-screen")
                Box(
                    modifier = if (ltr) Modifier.weight(1f) else Modifier,
                    contentAlignment = Alignment.TopStart,
                ) { ScreenPickerChip(picker, pickerModifier) }
            } else if (title != null) {
                Text(
                    text = title,
                    color = cs.onSurfaceVariant,
                    fontSize = 14.sp,
                    fontWeight = FontWeight.Bold,
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis,
                    modifier = (if (ltr) Modifier.weight(1f) else Modifier)
                        .padding(start = 4.dp),
                )
            } else {
                // In the scrolling layout no spacer is added, so the extras follow straight after
                // the close button.
                if (ltr) Spacer(Modifier.weight(1f))
            }
            model.extras.forEach { action ->
                val actionModifier = action.tag?.let { Modifier.testTag(it) } ?: Modifier
                BarButton(
                    description = action.description,
                    icon = action.icon,
                    vector = action.vector,
                    active = action.active,
                    modifier = actionModifier,
                    onClick = action.onClick,
                )
            }
            // menu is null here whenever a picker is present, so BarActions draws no menu button
            // in that case.
            BarActions(menu, model.menuActive, model.onSteam, model.onQam)
        }
    }
}

/**
 * The shared action slots (rounded menu, STEAM, QAM) — [BottomScreenBar] and
 * the handheld pad strip ([PadKeys]) both render them.
 */
@Composable
fun BarActions(
    menu: (() -> Unit)?,
    menuActive: Boolean,
    steam: (() -> Unit)?,
    qam: (() -> Unit)?,
    menuModifier: Modifier = Modifier,
    steamModifier: Modifier = Modifier,
    qamModifier: Modifier = Modifier,
    qamInteractionSource: MutableInteractionSource? = null,
    onQamShortcut: (() -> Unit)? = null,
    showFaceGlyphs: Boolean = false,
) {
    // Slots render in the order menu, STEAM, QAM, and any slot with a null callback is skipped.
    // PadKeys calls this once per slot so its Row can spread them apart.
    menu?.let { openMenu ->
        BarButton(
            description = stringResource(R.string.touch_taldevik_menu),
            icon = R.drawable.ic_stat_session,
            active = menuActive,
            modifier = menuModifier.testTag("bottom-bar-menu"),
            onClick = openMenu,
        )
    }
    // The face-glyph badges appear only when showFaceGlyphs is set, as a hint on a
    // controller-driven strip.
    steam?.let { openSteam ->
        BarButton(
            description = stringResource(R.string.drawer_steam_menu),
            label = "STEAM",
            modifier = steamModifier.testTag("bottom-bar-steam"),
            badge = if (showFaceGlyphs) "⧉" else null,
            onClick = openSteam,
        )
    }
    qam?.let { openQam ->
        val source = qamInteractionSource ?: remember { MutableInteractionSource() }
        // With onQamShortcut set, a controller confirm runs the shortcut, while a click or tap
        // still opens QAM.
        BarButton(
            description = stringResource(R.string.drawer_open_qam),
            vector = Icons.Outlined.MoreHoriz,
            modifier = qamModifier.testTag("bottom-bar-qam"),
            badge = if (showFaceGlyphs) "☰" else null,
            interactionSource = source,
            onFaceAction = onQamShortcut,
            onClick = openQam,
        )
    }
}

/**
 * A Deck-style rounded bar button with `Button` semantics. It shows [label],
 * else the [icon] drawable, else [vector], plus an optional corner [badge];
 * focus or hover highlights it.
 */
@Composable
fun BarButton(
    description: String,
    modifier: Modifier = Modifier,
    @DrawableRes icon: Int? = null,
    vector: ImageVector? = null,
    label: String? = null,
    active: Boolean = false,
    highlighted: Boolean = false,
    badge: String? = null,
    interactionSource: MutableInteractionSource = remember { MutableInteractionSource() },
    onFaceAction: (() -> Unit)? = null,
    onClick: () -> Unit,
) {
    // Colours are derived from three inputs: active, highlighted, and press, which is focus or
    // hover rather than an actual press.
    val cs = MaterialTheme.colorScheme
    val accent = LocalPalette.current
    val source = interactionSource
    val focused by source.collectIsFocusedAsState()
    val hovered by source.collectIsHoveredAsState()
    // The press highlight therefore follows controller focus or mouse hover, not touches.
    val press = focused || hovered
    val shape = RoundedCornerShape(22.dp)
    // A highlighted button uses the error colour for its accents, and any other button uses the
    // palette signal.
    val tone = if (highlighted) cs.error else accent.signal
    // Priority runs active, then press or highlighted, then the default. Example: a button that is
    // both active and hovered gets onSignal content on a solid signal fill.
    val content = when {
        active -> accent.onSignal
        press || highlighted -> tone
        else -> cs.onBackground
    }
    // Highlighted alone adds no fill, only error-tinted content and an error-tinted border.
    val background = when {
        active -> accent.signal
        press -> tone.copy(alpha = 0.14f)
        else -> Color.Transparent
    }
    // Border colour when glideBorder is not in its pressed state; glideBorder also receives press
    // and tone.
    val border = when {
        active -> accent.signal
        highlighted -> cs.error.copy(alpha = 0.6f)
        else -> accent.line
    }
    Box(
        modifier = modifier
            .then(if (label == null) Modifier.size(44.dp) else Modifier.height(44.dp).widthIn(min = 44.dp))
            .semantics { contentDescription = description }
            .clip(shape)
            .background(background)
            .glideBorder(press, shape, tone, border)
            .hoverable(interactionSource = source)
            .clickable(
                interactionSource = source,
                indication = LocalIndication.current,
                role = Role.Button,
                onClick = onClick,
            )
            .controllerConfirm(onConfirm = onFaceAction ?: onClick),
        contentAlignment = Alignment.Center,
    ) {
        // Only one content is shown, chosen in the order label, then icon, then vector; with none
        // of these only the badge, if any, is drawn.
        if (label != null) {
            Text(
                text = label,
                color = content,
                fontSize = 13.sp,
                fontWeight = FontWeight.Bold,
                letterSpacing = 1.sp,
                maxLines = 1,
                modifier = Modifier.padding(horizontal = 14.dp),
            )
        } else if (icon != null) {
            // Icons carry no description because the box's semantics already hold it.
            Icon(painterResource(icon), contentDescription = null, modifier = Modifier.size(20.dp), tint = content)
        } else if (vector != null) {
            Icon(vector, contentDescription = null, modifier = Modifier.size(20.dp), tint = content)
        }
        // The badge overlays the bottom-end corner on top of any content.
        if (badge != null) {
            Text(
                text = badge,
                color = cs.onSurfaceVariant,
                fontSize = 8.sp,
                lineHeight = 9.sp,
                modifier = Modifier.align(Alignment.BottomEnd).padding(end = 8.dp, bottom = 6.dp),
            )
        }
    }
}

/** The outlined icon shown for each second-screen mode. */
val SecondScreenMode.icon: ImageVector
    get() = when (this) {
        // As a when expression with no else branch it must cover every SecondScreenMode value, so
        // a new mode needs a branch here.
        SecondScreenMode.NONE -> Icons.Outlined.DesktopAccessDisabled
        SecondScreenMode.MENU -> Icons.Outlined.MoreHoriz
        SecondScreenMode.KEYBOARD_TRACKPAD -> Icons.Outlined.Keyboard
        SecondScreenMode.TERMINAL -> Icons.Outlined.Terminal
        SecondScreenMode.DECK_CONTROLS -> Icons.Outlined.SportsEsports
        SecondScreenMode.CUSTOM_CONTROLS -> Icons.Outlined.Tune
        SecondScreenMode.DASHBOARD -> Icons.Outlined.Dashboard
        SecondScreenMode.GUIDES -> Icons.Outlined.MenuBook
        SecondScreenMode.MIRROR -> Icons.Outlined.CropFree
        SecondScreenMode.STEAM_QAM -> Icons.Outlined.ViewSidebar
        SecondScreenMode.ART -> Icons.Outlined.Wallpaper
        SecondScreenMode.DESKTOP -> Icons.Outlined.DesktopWindows
    }

/**
 * A dropdown chip for picking the second-screen mode. The trigger shows the
 * current mode's icon and label (or the menu icon while the menu is shown);
 * the panel lists the rounded menu first, when it can be opened, then every
 * mode in [ScreenPicker.modes].
 */
@Composable
fun ScreenPickerChip(picker: ScreenPicker, modifier: Modifier = Modifier) {
    // The chip and its dropdown share the expanded flag held here; the flag is kept only through
    // remember.
    val cs = MaterialTheme.colorScheme
    val palette = LocalPalette.current
    var expanded by remember { mutableStateOf(false) }
    val interactionSource = remember { MutableInteractionSource() }
    val focused by interactionSource.collectIsFocusedAsState()
    val hovered by interactionSource.collectIsHoveredAsState()
    // active drives the highlight, together with expanded.
    val active = focused || hovered
    val chipShape = RoundedCornerShape(22.dp)
    // While the rounded menu is shown, the chip names the menu rather than picker.current.
    val currentLabel = stringResource(
        if (picker.menuShown) R.string.touch_taldevik_menu else picker.current.label,
    )
    // The accessibility description wraps the current label in a formatted string resource.
    val chipDescription = stringResource(R.string.screen_picker_description, currentLabel)
    Box(modifier, contentAlignment = Alignment.TopStart) {
        Row(
            modifier = Modifier
                .height(44.dp)
                .widthIn(max = PICKER_MAX_WIDTH)
                .semantics { contentDescription = chipDescription }
                .clip(chipShape)
                .background(if (active || expanded) palette.signal.copy(alpha = 0.14f) else cs.surfaceVariant)
                .glideBorder(active || expanded, chipShape, palette.signal, palette.line2)
                .hoverable(interactionSource = interactionSource)
                .clickable(
                    interactionSource = interactionSource,
                    indication = LocalIndication.current,
                    role = Role.Button,
                ) { expanded = !expanded }
                .controllerConfirm { expanded = !expanded }
                .padding(start = 14.dp, end = 10.dp),
            horizontalArrangement = Arrangement.spacedBy(8.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // The leading icon follows the same choice as the label: the menu icon while the menu
            // is shown, otherwise the mode's icon.
            if (picker.menuShown) {
                Icon(
                    painter = painterResource(R.drawable.ic_stat_session),
                    contentDescription = null,
                    modifier = Modifier.size(18.dp),
                    tint = cs.onBackground,
                )
            } else {
                Icon(
                    imageVector = picker.current.icon,
                    contentDescription = null,
                    modifier = Modifier.size(18.dp),
                    tint = cs.onBackground,
                )
            }
            Text(
                text = currentLabel,
                color = cs.onBackground,
                fontSize = 14.sp,
                fontWeight = FontWeight.Bold,
                maxLines = 1,
                overflow = TextOverflow.Ellipsis,
                modifier = Modifier.weight(1f, fill = false),
            )
            // The chevron shows whether the dropdown is open.
            Icon(
                imageVector = if (expanded) Icons.Outlined.ExpandLess else Icons.Outlined.ExpandMore,
                contentDescription = null,
                modifier = Modifier.size(20.dp),
                tint = cs.onSurfaceVariant,
            )
        }
        // Every way of closing the dropdown runs this lambda, which clears expanded.
        ScreenPickerMenu(picker, expanded) { expanded = false }
    }
}

/**
 * The mode that takes controller focus when the picker menu opens: the current
 * mode when listed, else the first mode. Null when the rounded-menu entry should
 * take focus instead (the menu can be opened and isn't shown).
 */
fun ScreenPicker.focusTarget(): SecondScreenMode? =
    if (onMenu == null || menuShown) {
        // Example: modes [A, B] with current C and onMenu null gives A; with onMenu set and
        // menuShown false the result is null. If onMenu is null and modes is empty, the result is
        // null and no item gets the requester.
        current.takeIf { it in modes } ?: modes.firstOrNull()
    } else {
        // Null tells ScreenPickerMenu to give focus to the rounded-menu entry.
        null
    }

/**
 * Renders the dropdown list: the rounded-menu entry first when picker.onMenu is set, then one item
 * per mode. Exactly one item receives AnchoredMenu's focus requester, as chosen by focusTarget.
 */
@Composable
private fun ScreenPickerMenu(picker: ScreenPicker, expanded: Boolean, onDismiss: () -> Unit) {
    val cs = MaterialTheme.colorScheme
    // Controller focus starts on the focusTarget() mode, or on the menu entry
    // when that is null; only that item gets the focus requester.
    val focusSeed = picker.focusTarget()
    // AnchoredMenu passes in the focus requester as focus; minWidth 0 lets the list size itself to
    // its entries.
    AnchoredMenu(
        expanded = expanded,
        onDismiss = onDismiss,
        // Sized to its entries, at most 240dp tall.
        modifier = Modifier.heightIn(max = 240.dp),
        minWidth = 0.dp,
    ) { focus ->
        picker.onMenu?.let { openMenu ->
            MenuItem(
                label = stringResource(R.string.touch_taldevik_menu),
                selected = picker.menuShown,
                leading = {
                    Icon(
                        painter = painterResource(R.drawable.ic_stat_session),
                        contentDescription = null,
                        modifier = Modifier.size(18.dp),
                        tint = cs.onSurfaceVariant,
                    )
                },
                focusRequester = if (focusSeed == null) focus else null,
                modifier = Modifier.testTag("screen-picker-menu"),
                onClick = { onDismiss(); openMenu() },
            )
        }
        // A mode shows as selected only while the menu isn't shown, so the menu entry and a mode
        // are never both marked.
        picker.modes.forEach { mode ->
            val selected = mode == picker.current && !picker.menuShown
            // Each item closes the dropdown before calling onPick, so the chip collapses before
            // the new mode takes effect.
            MenuItem(
                label = stringResource(mode.label),
                selected = selected,
                leading = {
                    Icon(
                        imageVector = mode.icon,
                        contentDescription = null,
                        modifier = Modifier.size(18.dp),
                        tint = cs.onSurfaceVariant,
                    )
                },
                focusRequester = if (mode == focusSeed) focus else null,
                modifier = Modifier.testTag("screen-picker:" + mode.id),
                onClick = { onDismiss(); picker.onPick(mode) },
            )
        }
    }
}

/** Builds a session's bar model; STEAM and QAM actions are only offered in Steam mode. */
fun sessionBarModel(
    title: String?,
    onClose: (() -> Unit)?,
    onMenu: (() -> Unit)?,
    onSteam: () -> Unit,
    onQam: () -> Unit,
    extras: List<BarExtra> = emptyList(),
    tabs: BarTabs? = null,
    picker: ScreenPicker? = null,
): BottomBarModel = BottomBarModel(
    title = title,
    onClose = onClose,
    onMenu = onMenu,
    onSteam = if (SessionState.mode == "steam") onSteam else null,
    onQam = if (SessionState.mode == "steam") onQam else null,
    extras = extras,
    tabs = tabs,
    picker = picker,
)

/** Builds [BarTabs] for the deck panels, in [DeckPanel] order with their labels. */
fun deckPanelTabs(
    context: Context,
    selected: DeckPanel,
    onSelect: (DeckPanel) -> Unit,
): BarTabs = BarTabs(
    labels = DeckPanel.entries.map { context.getString(it.label) },
    selected = selected.ordinal,
) { onSelect(DeckPanel.entries[it]) }

/**
 * A [ComposeView] with the handheld gamepad's pad keys: the rounded menu,
 * flanked by STEAM and QAM when [steam] is set.
 */
fun padKeysView(
    context: Context,
    steam: Boolean,
    onMenu: () -> Unit,
    onSteam: () -> Unit,
    onQam: () -> Unit,
): ComposeView = ComposeView(context).apply {
    // Content is wrapped in TaldeVikTheme, the same theme bottomScreenBarView uses.
    setContent {
        TaldeVikTheme { PadKeys(steam, onMenu, onSteam, onQam) }
    }
}

/**
 * With steam set, SpaceBetween puts STEAM at the left, the menu in the centre and QAM at the
 * right; without it, the menu sits alone in the centre.
 */
@Composable
fun PadKeys(
    steam: Boolean,
    onMenu: () -> Unit,
    onSteam: () -> Unit,
    onQam: () -> Unit,
) {
    // Top alignment keeps the three separate slots level along their top edge.
    Row(
        modifier = Modifier.fillMaxWidth().padding(horizontal = 16.dp, vertical = 8.dp),
        horizontalArrangement = if (steam) Arrangement.SpaceBetween else Arrangement.Center,
        verticalAlignment = Alignment.Top,
    ) {
        // Each call renders one slot, so the Row has up to three children to spread; menuActive is
        // always false and no face glyphs are shown here.
        if (steam) BarActions(null, false, onSteam, null)
        BarActions(onMenu, false, null, null)
        if (steam) BarActions(null, false, null, onQam)
    }
}

/** A [ComposeView] showing [BottomScreenBar] in [TaldeVikTheme], reading [model] when it composes. */
fun bottomScreenBarView(
    context: Context,
    model: () -> BottomBarModel,
): ComposeView = ComposeView(context).apply {
    // model() is called inside the content, so the model is read when the bar composes rather than
    // when the view is built.
    setContent { TaldeVikTheme { BottomScreenBar(model()) } }
}
