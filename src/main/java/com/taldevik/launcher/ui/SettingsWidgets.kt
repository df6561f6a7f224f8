/*
 * Shared Compose pieces for the settings screens: action buttons, rows built on the private
 * RowText and ValueText, dropdown entries, titled groups and the sub-page frame. Every menu here
 * goes through one MenuHost whose open field holds the key of the single open menu, or null. A
 * toggle, a menu pick, a chip tap and Back all write to that field, so opening one menu replaces
 * any other. PrimaryButton and the first ChoiceRow register with the focus holder from
 * LocalFrontFocus while they are composed and attach its primary requester, so focus entering the
 * pane has a target.
 */
package com.taldevik.launcher.ui

import androidx.activity.compose.BackHandler
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.automirrored.filled.ArrowForward
import androidx.compose.material.icons.filled.Check
import androidx.compose.material.icons.filled.KeyboardArrowDown
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusProperties
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/**
 * One pill shape for every button and for its focus glide, so the outline follows the button's own
 * edge.
 */
private val ButtonShape = CircleShape
/**
 * Rounded card shape used for both the group background and the toggle row's focus border.
 */
private val GroupShape = RoundedCornerShape(14.dp)

/**
 * The main action of a surface, filled in the accent colour ([emphasized]; else a tint of it),
 * with an arrow after the text when [showArrow]. Inside the front end it also is the pane's entry
 * point, so focus entering the pane lands on it.
 */
@Composable
fun PrimaryButton(
    text: String,
    enabled: Boolean = true,
    compact: Boolean = false,
    modifier: Modifier = Modifier,
    fillWidth: Boolean = false,
    danger: Boolean = false,
    icon: ImageVector? = null,
    emphasized: Boolean = true,
    showArrow: Boolean = false,
    onClick: () -> Unit,
) {
    val colors = MaterialTheme.colorScheme
    val frontFocus = LocalFrontFocus.current
    // Only inside the front end, where LocalFrontFocus provides a holder, does the button count
    // itself in. The counter goes up when the effect enters, and the returned
    // PrimaryButtonDisposer is what runs when the button leaves composition or the holder changes.
    if (frontFocus != null) {
        DisposableEffect(frontFocus) {
            frontFocus.primaryAttached++
            PrimaryButtonDisposer(frontFocus)
        }
    }
    // The caller's modifier comes first, then the front focus requester, the width, the minimum
    // height (34 dp compact, 44 dp otherwise) and the focus glide last, applied over the sized
    // button.
    Button(
        onClick = onClick,
        enabled = enabled,
        shape = ButtonShape,
        colors = ButtonDefaults.buttonColors(
            containerColor = when {
                // Danger is checked first, so a danger button is filled with the error colour
                // whatever emphasized says. With neither flag, the fill is the accent at 18% alpha
                // and the label is the plain accent.
                danger -> colors.error
                emphasized -> colors.primary
                else -> colors.primary.copy(alpha = 0.18f)
            },
            contentColor = when {
                danger -> colors.onError
                emphasized -> colors.onPrimary
                else -> colors.primary
            },
        ),
        contentPadding = if (compact) PaddingValues(horizontal = 14.dp, vertical = 6.dp) else ButtonDefaults.ContentPadding,
        modifier = modifier
            .then(if (frontFocus != null) Modifier.focusRequester(frontFocus.primary) else Modifier)
            .then(if (fillWidth) Modifier.fillMaxWidth() else Modifier)
            .heightIn(min = if (compact) 34.dp else 44.dp)
            .focusGlide(ButtonShape),
    ) {
        // The icon and the arrow carry no content description, so the text alone names the button.
        if (icon != null) {
            Icon(icon, contentDescription = null, modifier = Modifier.size(18.dp))
            Spacer(Modifier.width(8.dp))
        }
        Text(text, fontWeight = FontWeight.SemiBold, fontSize = if (compact) 13.sp else 14.sp, maxLines = 1, overflow = TextOverflow.Ellipsis)
        // The auto-mirrored arrow flips in right-to-left layouts, so it still points toward the
        // reading direction.
        if (showArrow) {
            Spacer(Modifier.width(6.dp))
            Icon(Icons.AutoMirrored.Filled.ArrowForward, contentDescription = null, modifier = Modifier.size(16.dp))
        }
    }
}

/**
 * A secondary action: outlined, or [filled] with the surface tone, or tinted with the accent to
 * [rise] above its neighbours; [progress] (0..1) draws a bar under the label while some work runs.
 */
@Composable
fun SecondaryButton(
    label: String,
    enabled: Boolean = true,
    compact: Boolean = false,
    modifier: Modifier = Modifier,
    small: Boolean = false,
    fillWidth: Boolean = false,
    filled: Boolean = false,
    progress: Float? = null,
    rise: Boolean = false,
    onClick: () -> Unit,
) {
    val colors = MaterialTheme.colorScheme
    // tight merges both small sizes for padding and font size, but the height still tells them
    // apart. Small gives 30 dp and compact 34 dp; with both set small wins, so compact = true and
    // small = true yield 30 dp.
    val tight = compact || small
    OutlinedButton(
        onClick = onClick,
        enabled = enabled,
        shape = ButtonShape,
        colors = ButtonDefaults.outlinedButtonColors(
            containerColor = when {
                // rise outranks filled, and only rise turns the label to the accent colour.
                rise -> colors.primary.copy(alpha = 0.16f)
                filled -> colors.surfaceVariant
                else -> androidx.compose.ui.graphics.Color.Transparent
            },
            contentColor = if (rise) colors.primary else colors.onBackground,
        ),
        contentPadding = if (tight) PaddingValues(horizontal = 12.dp, vertical = 4.dp) else ButtonDefaults.ContentPadding,
        modifier = modifier
            .then(if (fillWidth) Modifier.fillMaxWidth() else Modifier)
            .heightIn(min = if (small) 30.dp else if (compact) 34.dp else 44.dp)
            .focusGlide(ButtonShape),
    ) {
        Column(horizontalAlignment = Alignment.CenterHorizontally) {
            Text(label, fontSize = if (tight) 13.sp else 14.sp, maxLines = 1, overflow = TextOverflow.Ellipsis)
            // The bar appears only when progress is given, and the value is clamped: 1.4 draws a
            // full bar and -0.2 an empty one.
            if (progress != null) {
                LinearProgressIndicator(progress = { progress.coerceIn(0f, 1f) }, modifier = Modifier.width(64.dp).padding(top = 2.dp))
            }
        }
    }
}

/** The title and hint column of a settings row. */
@Composable
private fun RowScope.RowText(
    title: String,
    hint: String?,
    hintMaxLines: Int = Int.MAX_VALUE,
    eyebrow: String? = null,
    body: (@Composable () -> Unit)? = null,
) {
    val colors = MaterialTheme.colorScheme
    // weight(1f) gives the text all the width the trailing controls leave, so long titles and
    // hints wrap or ellipsize instead of pushing the controls off the row.
    Column(Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(2.dp)) {
        // An empty eyebrow or hint counts as absent, so no blank line is added for it.
        if (!eyebrow.isNullOrEmpty()) {
            Text(eyebrow.uppercase(), color = colors.primary, fontSize = 11.sp, fontWeight = FontWeight.SemiBold, letterSpacing = 0.8.sp)
        }
        Text(title, color = colors.onBackground, fontSize = 15.sp)
        if (!hint.isNullOrEmpty()) {
            // The default hintMaxLines of Int.MAX_VALUE means a hint is never cut short unless the
            // caller sets a limit.
            Text(hint, color = colors.onSurfaceVariant, fontSize = 12.5.sp, maxLines = hintMaxLines, overflow = TextOverflow.Ellipsis)
        }
        if (body != null) body()
    }
}

/** A dim value shown beside a row's title. */
@Composable
private fun ValueText(text: String) {
    Text(text, color = MaterialTheme.colorScheme.onSurfaceVariant, fontSize = 13.sp, maxLines = 1, overflow = TextOverflow.Ellipsis)
}

/**
 * A settings row with a title, an optional hint (at most [maxLines] lines), an [eyebrow] above the
 * title, a [body] under the text, and a [trailing] control.
 */
@Composable
fun SettingsRow(
    title: String,
    hint: String? = null,
    modifier: Modifier = Modifier,
    value: String? = null,
    maxLines: Int = Int.MAX_VALUE,
    eyebrow: String? = null,
    body: (@Composable () -> Unit)? = null,
    trailing: @Composable RowScope.() -> Unit = {},
) {
    Row(
        modifier.fillMaxWidth().heightIn(min = 52.dp).padding(horizontal = 16.dp, vertical = 8.dp),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(12.dp),
    ) {
        // The order is text, then the dim value, then the trailing control. RowText needs the
        // RowScope of this Row for its weight.
        RowText(title, hint, maxLines, eyebrow, body)
        if (!value.isNullOrEmpty()) ValueText(value)
        trailing()
    }
}

/**
 * An on/off setting: the whole row toggles, and taking it closes any menu open on [host].
 * [key] names the row (also its test tag). [noticeBelow] puts the hint under the whole row, as a
 * notice; a row that isn't [focusable] is left out of key navigation.
 */
@Composable
fun ToggleRow(
    host: MenuHost,
    key: String,
    label: String,
    hint: String? = null,
    checked: Boolean,
    enabled: Boolean = true,
    modifier: Modifier = Modifier,
    showDivider: Boolean = false,
    focusRequester: FocusRequester? = null,
    noticeBelow: Boolean = false,
    focusable: Boolean = true,
    onChange: (Boolean) -> Unit,
) {
    // One interaction source feeds both the clickable row and rememberHot, so the glide border
    // reacts to the same interactions as the click target. The default ripple is turned off with
    // indication = null.
    val source = remember { MutableInteractionSource() }
    val hot = rememberHot(source)
    Column(modifier.fillMaxWidth()) {
        Row(
            Modifier
                .fillMaxWidth()
                .then(if (focusRequester != null) Modifier.focusRequester(focusRequester) else Modifier)
                .focusProperties { canFocus = focusable }
                .glideBorder(hot, GroupShape, idleColor = androidx.compose.ui.graphics.Color.Transparent)
                .clickable(source, indication = null, enabled = enabled) {
                    // The open menu is closed before the value flips, so no dropdown stays open
                    // over a setting that just changed.
                    host.open = null
                    onChange(!checked)
                }
                .testTag(key)
                .heightIn(min = 52.dp)
                .padding(horizontal = 16.dp, vertical = 8.dp),
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.spacedBy(12.dp),
        ) {
            // With noticeBelow the hint is withheld from the text column and drawn under the row
            // instead, so it never shows twice.
            RowText(label, if (noticeBelow) null else hint)
            // onCheckedChange = null makes the switch display only. The row's clickable is the one
            // place the value changes, and it sends the negation of checked.
            Switch(checked = checked, onCheckedChange = null, enabled = enabled)
        }
        if (noticeBelow && !hint.isNullOrEmpty()) {
            Text(
                hint,
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                fontSize = 12.5.sp,
                modifier = Modifier.fillMaxWidth().padding(start = 16.dp, end = 16.dp, bottom = 8.dp),
            )
        }
        // A faint divider at 15% alpha is drawn only when the caller asks for one.
        if (showDivider) HorizontalDivider(color = MaterialTheme.colorScheme.onSurfaceVariant.copy(alpha = 0.15f))
    }
}

/**
 * A setting with one value out of [options] (value to label): the chip shows the selected label
 * and opens the list as the menu [key] of [host]. A pick applies at once; [immediate] marks the
 * settings that take effect on screen straight away. The [first] row's chip is the pane's entry
 * point, like a [PrimaryButton].
 */
@Composable
fun <T> ChoiceRow(
    host: MenuHost,
    key: String,
    title: String,
    hint: String? = null,
    options: List<Pair<T, String>>,
    selected: T,
    modifier: Modifier = Modifier,
    enabled: Boolean = true,
    focusRequester: FocusRequester? = null,
    immediate: Boolean = false,
    first: Boolean = false,
    onChange: (T) -> Unit,
) {
    val colors = MaterialTheme.colorScheme
    // Menus are keyed by string, so a host has at most one open. Tapping the chip while this key
    // is open closes it; tapping it otherwise opens it.
    val open = host.open == key
    // If selected matches none of the options, the chip shows an empty label instead of failing.
    val current = options.firstOrNull { it.first == selected }?.second ?: ""
    // Only the row marked first registers with the front focus, in the same way and with the same
    // counter as PrimaryButton.
    val frontFocus = if (first) LocalFrontFocus.current else null
    if (frontFocus != null) {
        DisposableEffect(frontFocus) {
            frontFocus.primaryAttached++
            PrimaryButtonDisposer(frontFocus)
        }
    }
    SettingsRow(title, hint, modifier.testTag(key)) {
        Box {
            OutlinedButton(
                onClick = { host.open = if (open) null else key },
                enabled = enabled,
                shape = ButtonShape,
                contentPadding = PaddingValues(horizontal = 12.dp, vertical = 4.dp),
                modifier = Modifier
                    .then(if (focusRequester != null) Modifier.focusRequester(focusRequester) else Modifier)
                    .then(if (frontFocus != null) Modifier.focusRequester(frontFocus.primary) else Modifier)
                    .focusGlide(ButtonShape),
            ) {
                Text(current, color = colors.onBackground, fontSize = 13.sp, maxLines = 1, overflow = TextOverflow.Ellipsis)
            }
            // Dismissal clears open only while it still holds this key, so a late dismiss cannot
            // close a different menu that was opened meanwhile.
            DropdownMenu(expanded = open, onDismissRequest = { if (host.open == key) host.open = null }) {
                // A pick closes the menu first and then calls onChange with the picked value.
                options.forEach { (value, label) ->
                    MenuItem(label, selected = value == selected, onClick = {
                        host.open = null
                        onChange(value)
                    })
                }
            }
        }
    }
}

/** A row whose trailing button runs an action; [expandable] marks one that opens more rows. */
@Composable
fun ActionRow(
    title: String,
    hint: String? = null,
    actionLabel: String,
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
    enabled: Boolean = true,
    showDivider: Boolean = false,
    value: String? = null,
    expandable: Boolean = false,
) {
    Column(modifier.fillMaxWidth()) {
        // The action is always a compact SecondaryButton. The down arrow next to it is a plain
        // icon that marks the row as expandable; it is not a control.
        SettingsRow(title, hint, value = value) {
            SecondaryButton(actionLabel, enabled = enabled, compact = true, onClick = onClick)
            if (expandable) {
                Icon(Icons.Filled.KeyboardArrowDown, contentDescription = null, tint = MaterialTheme.colorScheme.onSurfaceVariant, modifier = Modifier.size(20.dp))
            }
        }
        if (showDivider) HorizontalDivider(color = MaterialTheme.colorScheme.onSurfaceVariant.copy(alpha = 0.15f))
    }
}

/** One entry of a menu; [selected] shows a check mark, [detail] a second line. */
@Composable
fun MenuItem(
    label: String,
    selected: Boolean = false,
    modifier: Modifier = Modifier,
    enabled: Boolean = true,
    detail: String? = null,
    focusRequester: FocusRequester? = null,
    leading: (@Composable () -> Unit)? = null,
    onClick: () -> Unit,
) {
    val colors = MaterialTheme.colorScheme
    // Selection shows twice: the label turns to the accent colour and a check mark trails it.
    // Unselected items get no trailing slot at all.
    DropdownMenuItem(
        text = {
            Column {
                Text(label, color = if (selected) colors.primary else colors.onBackground, maxLines = 1, overflow = TextOverflow.Ellipsis)
                if (!detail.isNullOrEmpty()) Text(detail, color = colors.onSurfaceVariant, fontSize = 12.sp)
            }
        },
        onClick = onClick,
        enabled = enabled,
        leadingIcon = leading,
        trailingIcon = if (selected) {
            { Icon(Icons.Filled.Check, contentDescription = null, tint = colors.primary, modifier = Modifier.size(18.dp)) }
        } else null,
        modifier = modifier
            .then(if (focusRequester != null) Modifier.focusRequester(focusRequester) else Modifier)
            .focusGlide(RoundedCornerShape(8.dp)),
    )
}

/** A titled card of settings rows; [primary] tints its title and border with the accent. */
@Composable
fun SettingsGroup(
    title: String? = null,
    modifier: Modifier = Modifier,
    id: String? = null,
    action: String? = null,
    primary: Boolean = false,
    content: @Composable ColumnScope.() -> Unit,
) {
    val colors = MaterialTheme.colorScheme
    Column(
        modifier.fillMaxWidth().then(if (id != null) Modifier.testTag(id) else Modifier),
        verticalArrangement = Arrangement.spacedBy(6.dp),
    ) {
        // The header row is drawn if either title or action is set. With only an action, the empty
        // title still takes the weight, which pushes the action to the right edge.
        if (!title.isNullOrEmpty() || !action.isNullOrEmpty()) {
            Row(Modifier.fillMaxWidth().padding(start = 16.dp, end = 16.dp, top = 8.dp), verticalAlignment = Alignment.CenterVertically) {
                Text(
                    title.orEmpty().uppercase(),
                    color = if (primary) colors.primary else colors.onSurfaceVariant,
                    fontSize = 12.sp,
                    fontWeight = FontWeight.SemiBold,
                    letterSpacing = 1.sp,
                    modifier = Modifier.weight(1f),
                )
                if (!action.isNullOrEmpty()) ValueText(action)
            }
        }
        // The card fills GroupShape with the surface colour; primary adds a 1 dp accent border at
        // half opacity.
        Column(
            Modifier
                .fillMaxWidth()
                .background(colors.surface, GroupShape)
                .then(if (primary) Modifier.border(1.dp, colors.primary.copy(alpha = 0.5f), GroupShape) else Modifier)
                .padding(vertical = 4.dp),
            content = content,
        )
    }
}

/**
 * A full settings sub-page: a back arrow and [title] (with [subtitle]) over a scrolling column.
 * Back, on screen or from the system, first closes a menu open on [host], then calls [onBack]
 * (the system Back calls [back] instead, when given).
 */
@Composable
fun SettingsPage(
    host: MenuHost,
    title: String?,
    onBack: () -> Unit,
    subtitle: String? = null,
    modifier: Modifier = Modifier,
    scrollable: Boolean = true,
    primary: (@Composable RowScope.() -> Unit)? = null,
    back: (() -> Unit)? = null,
    content: @Composable ColumnScope.() -> Unit,
) {
    val colors = MaterialTheme.colorScheme
    // The back parameter is copied to systemBack before the local back below shadows its name. The
    // on-screen arrow uses the local lambda, which always falls through to onBack. The system
    // handler prefers systemBack when one is given.
    val systemBack = back
    val back: () -> Unit = { if (host.open != null) host.open = null else onBack() }
    // Both paths close an open menu and stop there. One Back press dismisses the menu, and a
    // second one leaves the page.
    BackHandler(onBack = { if (host.open != null) host.open = null else (systemBack ?: onBack)() })
    Column(modifier.fillMaxSize()) {
        Row(
            Modifier.fillMaxWidth().padding(horizontal = 8.dp, vertical = 8.dp),
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.spacedBy(8.dp),
        ) {
            IconButton(onClick = back, modifier = Modifier.focusGlide(CircleShape)) {
                Icon(Icons.AutoMirrored.Filled.ArrowBack, contentDescription = null, tint = colors.onBackground)
            }
            Column(Modifier.weight(1f)) {
                if (!title.isNullOrEmpty()) Text(title, color = colors.onBackground, fontSize = 20.sp, fontWeight = FontWeight.SemiBold)
                if (!subtitle.isNullOrEmpty()) Text(subtitle, color = colors.onSurfaceVariant, fontSize = 13.sp)
            }
            if (primary != null) primary()
        }
        // The content takes the remaining height through weight(1f). With scrollable = false the
        // column keeps that fixed height and gets no scroll of its own.
        Column(
            Modifier
                .weight(1f)
                .fillMaxWidth()
                .then(if (scrollable) Modifier.verticalScroll(rememberScrollState()) else Modifier)
                .padding(horizontal = 16.dp, vertical = 8.dp),
            verticalArrangement = Arrangement.spacedBy(14.dp),
            content = content,
        )
    }
}
