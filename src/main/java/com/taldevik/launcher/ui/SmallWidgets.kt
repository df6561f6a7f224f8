/*
 * Small Compose building blocks shared by the launcher's pages and dialogs: a round icon button, a
 * dialog title row, a value chip, a muted note, a page header, a switch and a check-list row, plus
 * a shared dialog corner and an amber attention colour. Each composable reads its colours from
 * MaterialTheme.colorScheme while it composes. The icon button, chip and switch pass their own
 * shape to focusGlide, so the focus highlight matches their outline. DialogTitleRow builds its
 * close button from SmallIconButton, and CheckRow tints its warning mark with attentionAmber.
 */
package com.taldevik.launcher.ui

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ArrowDropDown
import androidx.compose.material.icons.filled.CheckCircle
import androidx.compose.material.icons.filled.Close
import androidx.compose.material.icons.filled.Warning
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.taldevik.launcher.R

/** A 36 dp round icon button. */
@Composable
fun SmallIconButton(icon: ImageVector, contentDescription: String?, tint: Color, onClick: () -> Unit) {
    // The 36 dp touch target holds a 20 dp icon. CircleShape is passed to focusGlide so the focus
    // highlight follows the round button rather than a square.
    IconButton(onClick = onClick, modifier = Modifier.size(36.dp).focusGlide(CircleShape)) {
        Icon(icon, contentDescription = contentDescription, tint = tint, modifier = Modifier.size(20.dp))
    }
}

/** The title of a dialog, with its [actions] and a close button. */
@Composable
fun DialogTitleRow(title: String, onClose: () -> Unit, actions: (@Composable RowScope.() -> Unit)? = null) {
    val colors = MaterialTheme.colorScheme
    Row(
        Modifier.fillMaxWidth(),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(8.dp),
    ) {
        // weight(1f) gives the title only the width left after the actions and the close button. A
        // long title therefore ellipsizes after two lines instead of pushing the close button out
        // of the row.
        Text(
            title,
            color = colors.onBackground,
            fontSize = 18.sp,
            fontWeight = FontWeight.SemiBold,
            maxLines = 2,
            overflow = TextOverflow.Ellipsis,
            modifier = Modifier.weight(1f),
        )
        // The actions are placed between the title and the close button, so the close button
        // always stays last in the row.
        if (actions != null) actions()
        SmallIconButton(Icons.Filled.Close, stringResource(R.string.common_close), colors.onSurfaceVariant, onClose)
    }
}

/** A chip showing a setting's current value; [open] while its menu is showing. */
@Composable
fun ValueChip(
    text: String,
    open: Boolean,
    modifier: Modifier = Modifier,
    enabled: Boolean = true,
    onClick: () -> Unit,
) {
    val colors = MaterialTheme.colorScheme
    OutlinedButton(
        onClick = onClick,
        enabled = enabled,
        shape = CircleShape,
        border = BorderStroke(1.dp, if (open) colors.primary else colors.onSurfaceVariant.copy(alpha = 0.3f)),
        contentPadding = PaddingValues(start = 12.dp, end = 6.dp, top = 4.dp, bottom = 4.dp),
        modifier = modifier.heightIn(min = 34.dp).focusGlide(CircleShape),
    ) {
        // The value stays on one line and ellipsizes, so a long value never makes the chip taller.
        Text(text, color = colors.onBackground, fontSize = 13.sp, maxLines = 1, overflow = TextOverflow.Ellipsis)
        // The arrow is decorative, so it has no description; the value text is what gets read out.
        Icon(Icons.Filled.ArrowDropDown, contentDescription = null, tint = colors.onSurfaceVariant, modifier = Modifier.size(18.dp))
    }
}

/** A short explanatory note in the muted text colour. */
@Composable
fun Note(text: String, modifier: Modifier = Modifier) {
    // The 4 dp horizontal padding comes after the caller's modifier, so it insets the text inside
    // whatever size the caller sets.
    Text(text, color = MaterialTheme.colorScheme.onSurfaceVariant, fontSize = 13.sp, modifier = modifier.padding(horizontal = 4.dp))
}

/** The corner of dialogs. */
internal val shape16 = androidx.compose.foundation.shape.RoundedCornerShape(16.dp)

/** The colour of attention dots and warnings. */
val attentionAmber = Color(0xFFFFB547)

/** The title of a rail page, with an optional [subtitle] and [trailing] controls. */
@Composable
fun PageHeader(title: String, subtitle: String? = null, trailing: @Composable RowScope.() -> Unit = {}) {
    val colors = MaterialTheme.colorScheme
    // Wraps the controls that don't fit beside the title onto a next line.
    FlowRow(
        Modifier.fillMaxWidth().padding(start = 4.dp, end = 4.dp, bottom = 8.dp),
        horizontalArrangement = Arrangement.spacedBy(10.dp),
        itemVerticalAlignment = Alignment.CenterVertically,
    ) {
        // Inside the FlowRow, weight(1f) lets the title column fill whatever room is left on its
        // line after the trailing controls.
        androidx.compose.foundation.layout.Column(Modifier.weight(1f)) {
            Text(title, color = colors.onBackground, fontSize = 24.sp, fontWeight = FontWeight.Bold, maxLines = 1, overflow = TextOverflow.Ellipsis)
            // The subtitle is drawn only when it is non-null and non-empty, and unlike the title
            // it may wrap to any number of lines.
            if (!subtitle.isNullOrEmpty()) Text(subtitle, color = colors.onSurfaceVariant, fontSize = 13.sp)
        }
        trailing()
    }
}

/** A switch on its own; [label] names it for accessibility. */
@Composable
fun ToggleSwitch(
    checked: Boolean,
    enabled: Boolean = true,
    label: String? = null,
    modifier: Modifier = Modifier,
    onToggle: (Boolean) -> Unit,
) {
    // When [label] is null, the modifier adds no content description. In that case the switch
    // carries no label of its own.
    androidx.compose.material3.Switch(
        checked = checked,
        onCheckedChange = onToggle,
        enabled = enabled,
        modifier = modifier
            .then(if (label != null) Modifier.semantics { contentDescription = label } else Modifier)
            .focusGlide(CircleShape),
    )
}

/**
 * One line of a check list: a mark for [state] (done, needs attention, working), the [title] and
 * its [detail], and an optional [action].
 */
@Composable
internal fun CheckRow(
    state: CheckState,
    title: String,
    detail: String? = null,
    modifier: Modifier = Modifier,
    showDivider: Boolean = false,
    detailLines: Int = Int.MAX_VALUE,
    action: (@Composable () -> Unit)? = null,
) {
    val colors = MaterialTheme.colorScheme
    androidx.compose.foundation.layout.Column(modifier.fillMaxWidth()) {
        // An action too wide to leave the text room goes under it.
        FlowRow(
            Modifier.fillMaxWidth().heightIn(min = 52.dp).padding(horizontal = 16.dp, vertical = 8.dp),
            horizontalArrangement = Arrangement.spacedBy(12.dp),
            verticalArrangement = Arrangement.spacedBy(8.dp),
            itemVerticalAlignment = Alignment.CenterVertically,
        ) {
            // Each state draws a mark of about the same size: 20 dp icons for OK and WARN, and an
            // 18 dp spinner with a 2 dp stroke for BUSY.
            when (state) {
                CheckState.OK -> Icon(Icons.Filled.CheckCircle, null, tint = colors.primary, modifier = Modifier.size(20.dp))
                CheckState.WARN -> Icon(Icons.Filled.Warning, null, tint = attentionAmber, modifier = Modifier.size(20.dp))
                CheckState.BUSY -> androidx.compose.material3.CircularProgressIndicator(Modifier.size(18.dp), strokeWidth = 2.dp)
            }
            androidx.compose.foundation.layout.Column(Modifier.weight(1f)) {
                Text(title, color = colors.onBackground, fontSize = 15.sp)
                // [detailLines] defaults to Int.MAX_VALUE, so the detail wraps freely. The
                // ellipsis only appears when a caller passes a smaller cap.
                if (!detail.isNullOrEmpty()) Text(detail, color = colors.onSurfaceVariant, fontSize = 12.5.sp, maxLines = detailLines, overflow = TextOverflow.Ellipsis)
            }
            if (action != null) action()
        }
        // The divider sits under the FlowRow and outside its padding, so it spans the row's full
        // width.
        if (showDivider) androidx.compose.material3.HorizontalDivider(color = colors.onSurfaceVariant.copy(alpha = 0.15f))
    }
}
