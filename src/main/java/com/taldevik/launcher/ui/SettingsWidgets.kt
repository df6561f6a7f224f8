package com.taldevik.launcher.ui

import androidx.activity.compose.BackHandler
import androidx.compose.foundation.background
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
import androidx.compose.material.icons.filled.Check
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
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

private val ButtonShape = CircleShape
private val GroupShape = RoundedCornerShape(14.dp)

/**
 * The main action of a surface, filled in the accent colour. Inside the front end it also is the
 * pane's entry point, so focus entering the pane lands on it.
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
    onClick: () -> Unit,
) {
    val colors = MaterialTheme.colorScheme
    val frontFocus = LocalFrontFocus.current
    if (frontFocus != null) {
        DisposableEffect(frontFocus) {
            frontFocus.primaryAttached++
            PrimaryButtonDisposer(frontFocus)
        }
    }
    Button(
        onClick = onClick,
        enabled = enabled,
        shape = ButtonShape,
        colors = ButtonDefaults.buttonColors(
            containerColor = if (danger) colors.error else colors.primary,
            contentColor = if (danger) colors.onError else colors.onPrimary,
        ),
        contentPadding = if (compact) PaddingValues(horizontal = 14.dp, vertical = 6.dp) else ButtonDefaults.ContentPadding,
        modifier = modifier
            .then(if (frontFocus != null) Modifier.focusRequester(frontFocus.primary) else Modifier)
            .then(if (fillWidth) Modifier.fillMaxWidth() else Modifier)
            .heightIn(min = if (compact) 34.dp else 44.dp)
            .focusGlide(ButtonShape),
    ) {
        if (icon != null) {
            Icon(icon, contentDescription = null, modifier = Modifier.size(18.dp))
            Spacer(Modifier.width(8.dp))
        }
        Text(text, fontWeight = FontWeight.SemiBold, fontSize = if (compact) 13.sp else 14.sp, maxLines = 1, overflow = TextOverflow.Ellipsis)
    }
}

/**
 * A secondary action: outlined, or [filled] with the surface tone; [progress] (0..1) draws a bar
 * under the label while some work runs.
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
    onClick: () -> Unit,
) {
    val colors = MaterialTheme.colorScheme
    val tight = compact || small
    OutlinedButton(
        onClick = onClick,
        enabled = enabled,
        shape = ButtonShape,
        colors = ButtonDefaults.outlinedButtonColors(
            containerColor = if (filled) colors.surfaceVariant else androidx.compose.ui.graphics.Color.Transparent,
            contentColor = colors.onBackground,
        ),
        contentPadding = if (tight) PaddingValues(horizontal = 12.dp, vertical = 4.dp) else ButtonDefaults.ContentPadding,
        modifier = modifier
            .then(if (fillWidth) Modifier.fillMaxWidth() else Modifier)
            .heightIn(min = if (small) 30.dp else if (compact) 34.dp else 44.dp)
            .focusGlide(ButtonShape),
    ) {
        Column(horizontalAlignment = Alignment.CenterHorizontally) {
            Text(label, fontSize = if (tight) 13.sp else 14.sp, maxLines = 1, overflow = TextOverflow.Ellipsis)
            if (progress != null) {
                LinearProgressIndicator(progress = { progress.coerceIn(0f, 1f) }, modifier = Modifier.width(64.dp).padding(top = 2.dp))
            }
        }
    }
}

/** The title and hint column of a settings row. */
@Composable
private fun RowScope.RowText(title: String, hint: String?) {
    val colors = MaterialTheme.colorScheme
    Column(Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(2.dp)) {
        Text(title, color = colors.onBackground, fontSize = 15.sp)
        if (!hint.isNullOrEmpty()) {
            Text(hint, color = colors.onSurfaceVariant, fontSize = 12.5.sp)
        }
    }
}

/**
 * A settings row with a title, an optional hint and a [trailing] control.
 */
@Composable
fun SettingsRow(
    title: String,
    hint: String? = null,
    modifier: Modifier = Modifier,
    trailing: @Composable RowScope.() -> Unit = {},
) {
    Row(
        modifier.fillMaxWidth().heightIn(min = 52.dp).padding(horizontal = 16.dp, vertical = 8.dp),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(12.dp),
    ) {
        RowText(title, hint)
        trailing()
    }
}

/**
 * An on/off setting: the whole row toggles, and taking it closes any menu open on [host].
 * [key] names the row (also its test tag).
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
    onChange: (Boolean) -> Unit,
) {
    val source = remember { MutableInteractionSource() }
    val hot = rememberHot(source)
    Column(modifier.fillMaxWidth()) {
        Row(
            Modifier
                .fillMaxWidth()
                .then(if (focusRequester != null) Modifier.focusRequester(focusRequester) else Modifier)
                .glideBorder(hot, GroupShape, idleColor = androidx.compose.ui.graphics.Color.Transparent)
                .clickable(source, indication = null, enabled = enabled) {
                    host.open = null
                    onChange(!checked)
                }
                .testTag(key)
                .heightIn(min = 52.dp)
                .padding(horizontal = 16.dp, vertical = 8.dp),
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.spacedBy(12.dp),
        ) {
            RowText(label, hint)
            Switch(checked = checked, onCheckedChange = null, enabled = enabled)
        }
        if (showDivider) HorizontalDivider(color = MaterialTheme.colorScheme.onSurfaceVariant.copy(alpha = 0.15f))
    }
}

/**
 * A setting with one value out of [options] (value to label): the chip shows the selected label
 * and opens the list as the menu [key] of [host].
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
    onChange: (T) -> Unit,
) {
    val colors = MaterialTheme.colorScheme
    val open = host.open == key
    val current = options.firstOrNull { it.first == selected }?.second ?: ""
    SettingsRow(title, hint, modifier.testTag(key)) {
        Box {
            OutlinedButton(
                onClick = { host.open = if (open) null else key },
                enabled = enabled,
                shape = ButtonShape,
                contentPadding = PaddingValues(horizontal = 12.dp, vertical = 4.dp),
                modifier = Modifier
                    .then(if (focusRequester != null) Modifier.focusRequester(focusRequester) else Modifier)
                    .focusGlide(ButtonShape),
            ) {
                Text(current, color = colors.onBackground, fontSize = 13.sp, maxLines = 1, overflow = TextOverflow.Ellipsis)
            }
            DropdownMenu(expanded = open, onDismissRequest = { if (host.open == key) host.open = null }) {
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

/** A row whose trailing button runs an action. */
@Composable
fun ActionRow(
    title: String,
    hint: String? = null,
    actionLabel: String,
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
    enabled: Boolean = true,
    showDivider: Boolean = false,
) {
    Column(modifier.fillMaxWidth()) {
        SettingsRow(title, hint) {
            SecondaryButton(actionLabel, enabled = enabled, compact = true, onClick = onClick)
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

/** A titled card of settings rows. */
@Composable
fun SettingsGroup(
    title: String? = null,
    modifier: Modifier = Modifier,
    id: String? = null,
    content: @Composable ColumnScope.() -> Unit,
) {
    val colors = MaterialTheme.colorScheme
    Column(
        modifier.fillMaxWidth().then(if (id != null) Modifier.testTag(id) else Modifier),
        verticalArrangement = Arrangement.spacedBy(6.dp),
    ) {
        if (!title.isNullOrEmpty()) {
            Text(
                title.uppercase(),
                color = colors.onSurfaceVariant,
                fontSize = 12.sp,
                fontWeight = FontWeight.SemiBold,
                letterSpacing = 1.sp,
                modifier = Modifier.padding(start = 16.dp, top = 8.dp),
            )
        }
        Column(
            Modifier.fillMaxWidth().background(colors.surface, GroupShape).padding(vertical = 4.dp),
            content = content,
        )
    }
}

/**
 * A full settings sub-page: a back arrow and [title] (with [subtitle]) over a scrolling column.
 * Back, on screen or from the system, first closes a menu open on [host], then calls [onBack].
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
    content: @Composable ColumnScope.() -> Unit,
) {
    val colors = MaterialTheme.colorScheme
    val back: () -> Unit = { if (host.open != null) host.open = null else onBack() }
    BackHandler(onBack = back)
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
