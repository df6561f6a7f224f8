package com.taldevik.launcher.ui

import androidx.compose.foundation.LocalIndication
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.hoverable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/**
 * Round transport button. Neutral until hot; [large] is the bigger variant,
 * always filled with the signal colour.
 */
@Composable
private fun TransportButton(
    vector: ImageVector,
    contentDescription: String,
    tag: String,
    large: Boolean = false,
    highlighted: Boolean = false,
    enabled: Boolean = true,
    modifier: Modifier = Modifier,
    onClick: () -> Unit,
) {
    val colors = MaterialTheme.colorScheme
    val palette = LocalPalette.current
    val interactionSource = remember { MutableInteractionSource() }
    // A disabled button never counts as hot, so it never shows the hover fill or the signal
    // border.
    val hot = interactionSource.rememberHot() && enabled
    val ringShape = CircleShape

    val buttonSize = if (large) 60.dp else 44.dp
    val iconSize = if (large) 34.dp else 26.dp
    val fill = when {
        // The large variant is always filled with signal, at 0.9 alpha idle and fully opaque when
        // hot.
        large -> palette.signal.copy(alpha = if (hot) 1f else 0.9f)
        hot -> palette.signal.copy(alpha = 0.16f)
        else -> Color.Transparent
    }
    val tint = when {
        // On the signal fill the icon takes the background colour, so the large variant ignores
        // enabled and highlighted for its tint.
        large -> colors.background
        !enabled -> colors.onSurfaceVariant.copy(alpha = 0.4f)
        highlighted -> palette.signal
        else -> colors.onBackground
    }

    Box(
        modifier = modifier
            .paneItem(tag)
            .testTag(tag)
            .size(buttonSize)
            .clip(ringShape)
            .background(fill)
            .glideBorder(hot, ringShape, color = palette.signal, idleColor = Color.Transparent)
            .hoverable(interactionSource)
            .clickable(
                interactionSource = interactionSource,
                indication = LocalIndication.current,
                enabled = enabled,
                role = Role.Button,
                onClick = onClick,
            )
            .controllerConfirm(enabled, onClick)
            .semantics { this.contentDescription = contentDescription },
        contentAlignment = Alignment.Center,
    ) {
        Icon(
            imageVector = vector,
            contentDescription = null,
            tint = tint,
            modifier = Modifier.size(iconSize),
        )
    }
}

/**
 * Full-width text button with the pane's border treatment. [negative] uses the
 * error colour as its accent.
 */
@Composable
private fun SeeMoreButton(
    text: String,
    tag: String,
    negative: Boolean = false,
    modifier: Modifier = Modifier,
    onClick: () -> Unit,
) {
    val colors = MaterialTheme.colorScheme
    val palette = LocalPalette.current
    val interactionSource = remember { MutableInteractionSource() }
    // This button has no enabled flag, so it can always turn hot.
    val hot = interactionSource.rememberHot()
    val shape = RoundedCornerShape(10.dp)
    // The accent is the error colour when negative, otherwise signal.
    val accent = if (negative) colors.error else palette.signal
    Box(
        modifier = modifier
            .fillMaxWidth()
            .paneItem(tag)
            .testTag(tag)
            .heightIn(min = 44.dp)
            .clip(shape)
            .background((if (hot) accent else Color.White).copy(alpha = if (hot) 0.16f else 0.09f))
            .glideBorder(hot, shape, color = accent, idleColor = Color.White.copy(alpha = 0.1f))
            .hoverable(interactionSource)
            .clickable(
                interactionSource = interactionSource,
                indication = LocalIndication.current,
                role = Role.Button,
                onClick = onClick,
            )
            .controllerConfirm(onClick = onClick)
            .padding(horizontal = 16.dp, vertical = 10.dp),
        contentAlignment = Alignment.Center,
    ) {
        Text(
            text = text,
            color = if (negative && hot) colors.error else colors.onBackground,
            fontSize = 14.sp,
            fontWeight = FontWeight.SemiBold,
            maxLines = 1,
            overflow = TextOverflow.Ellipsis,
            textAlign = TextAlign.Center,
        )
    }
}
