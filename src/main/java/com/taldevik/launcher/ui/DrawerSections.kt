/*
 * Renders one collapsible drawer section: a header row that flips its open state and an animated
 * body that holds the caller's content. The open state lives in DrawerSectionState under the
 * section key, so a toggle writes there and the isOpen read here recomposes from that shared state
 * map. The header's focus Modifier comes from the track function of the DrawerSections passed in,
 * called with "section-" plus the key. LocalDrawerSections is null by default and is set back to
 * null around the body, so content inside a section never sees an outer provider.
 */
package com.taldevik.launcher.ui

import android.content.Context
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.hoverable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.interaction.collectIsFocusedAsState
import androidx.compose.foundation.interaction.collectIsHoveredAsState
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.ExpandMore
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.compositionLocalOf
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.rotate
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.semantics.stateDescription
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.taldevik.launcher.R

/** The drawer's section collaborators: a context and [track], which builds the
 *  focus-tracking Modifier for a section key. */
class DrawerSections(val context: Context, val track: (String) -> Modifier)

/**
 * Has no default provider, so reads outside a providing scope get null; DrawerSection itself
 * provides null to its body content.
 */
val LocalDrawerSections = compositionLocalOf<DrawerSections?> { null }

/**
 * The summary line shows only while collapsed and non-empty; the badge shows whenever it is
 * non-null.
 */
@Composable
fun DrawerSection(
    sections: DrawerSections,
    key: String,
    title: String,
    summary: String?,
    badge: String?,
    content: @Composable ColumnScope.() -> Unit,
) {
    val colors = MaterialTheme.colorScheme
    val palette = LocalPalette.current
    
    // Read from shared section state
    val isOpen = DrawerSectionState.isOpen(key)
    
    // The header is highlighted while it is focused or hovered
    val interactionSource = remember { MutableInteractionSource() }
    // Hover and focus share the one interactionSource that hoverable and clickable are also given,
    // so pointer hover and key or controller focus light the header alike.
    val focused = interactionSource.collectIsFocusedAsState().value
    val hovered = interactionSource.collectIsHoveredAsState().value
    val highlight = focused || hovered
    
    // The chevron turns to 180 degrees while open and back to 0 when closed, so it points the
    // other way once the body is shown.
    val chevronRotation by androidx.compose.animation.core.animateFloatAsState(
        targetValue = if (isOpen) 180f else 0f,
        animationSpec = Motion.tw(180), label = "sectionArrow"
    )
    
    // Re-resolved on every recomposition, so the spoken state follows isOpen; it is applied in the
    // header's semantics below.
    val stateDesc = stringResource(if (isOpen) R.string.widgets_expanded else R.string.widgets_collapsed)
    
    // Keyed on key and sections, so clickable and controllerConfirm reuse one lambda until either
    // changes, and a new key or context never leaves a stale toggle.
    val onToggle = remember(key, sections) {
        {
            // The toggle flips the stored flag and persists the whole map unless a drawer preview
            // is active; either way the state map change recomposes this section.
            DrawerSectionState.toggle(sections.context, key)
        }
    }
    
    // This one shape clips the outer column, draws its border and is handed to the header's
    // glideBorder, so all three share 14dp corners.
    val shape = RoundedCornerShape(14.dp)
    
    // The border switches to line2 while open and line while closed.
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .padding(top = 6.dp)
            .clip(shape)
            .background(colors.surface)
            .border(1.dp, if (isOpen) palette.line2 else palette.line, shape)
    ) {
        // Header
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .heightIn(min = 48.dp)
                .then(sections.track("section-$key"))
                .testTag("drawer-section-$key")
                .background(if (highlight) palette.signal.copy(alpha = 0.12f) else Color.Transparent)
                .glideBorder(highlight, shape, palette.signal)
                .hoverable(interactionSource)
                .clickable(
                    interactionSource = interactionSource,
                    indication = androidx.compose.foundation.LocalIndication.current,
                    role = Role.Button,
                    onClick = onToggle
                )
                .controllerConfirm(onConfirm = onToggle)
                .semantics(mergeDescendants = false) {
                    // Descendants are not merged, so the header announces the raw title rather
                    // than the uppercased text drawn below.
                    contentDescription = title
                    stateDescription = stateDesc
                }
                .padding(start = 12.dp, end = 8.dp, top = 6.dp, bottom = 6.dp),
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.spacedBy(8.dp)
        ) {
            // weight(1f) gives the text column all the width left after the 22dp chevron, so the
            // chevron stays at the end.
            Column(
                modifier = Modifier.weight(1f)
            ) {
                Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(6.dp)) {
                    // weight(1f, fill = false) lets a long title shrink and ellipsize to make room
                    // for the badge, yet a short title takes only its own width, so the badge sits
                    // right after it.
                    Text(
                        text = title.uppercase(),
                        fontSize = 12.sp,
                        fontWeight = FontWeight.SemiBold,
                        letterSpacing = 1.2.sp,
                        color = if (isOpen) colors.onBackground else colors.onSurfaceVariant,
                        maxLines = 1,
                        overflow = TextOverflow.Ellipsis,
                        modifier = Modifier.weight(1f, fill = false)
                    )
                    
                    // Only null hides the badge; an empty string still draws an empty padded pill.
                    if (badge != null) {
                        Text(
                            text = badge,
                            fontSize = 10.sp,
                            fontWeight = FontWeight.SemiBold,
                            color = palette.signal,
                            maxLines = 1,
                            modifier = Modifier
                                .clip(RoundedCornerShape(6.dp))
                                .background(palette.signal.copy(alpha = 0.14f))
                                .padding(horizontal = 6.dp, vertical = 2.dp)
                        )
                    }
                }
                
                // isNullOrEmpty smart-casts summary to a non-null String, which the Text below
                // needs.
                if (!isOpen && !summary.isNullOrEmpty()) {
                    Text(
                        text = summary,
                        fontSize = 12.sp,
                        color = colors.onSurfaceVariant,
                        maxLines = 1,
                        overflow = TextOverflow.Ellipsis,
                        modifier = Modifier.padding(top = 2.dp)
                    )
                }
            }
            
            // No description of its own, since the header semantics already carry the title and
            // the expanded or collapsed state.
            Icon(
                Icons.Outlined.ExpandMore,
                contentDescription = null,
                tint = colors.onSurfaceVariant,
                modifier = Modifier
                    .size(22.dp)
                    .rotate(chevronRotation)
            )
        }
        
        // Body
        androidx.compose.animation.AnimatedVisibility(
            visible = isOpen,
            enter = androidx.compose.animation.expandVertically(Motion.tw(200)) + 
                    androidx.compose.animation.fadeIn(Motion.tw(160)),
            exit = androidx.compose.animation.shrinkVertically(Motion.tw(160)) + 
                   androidx.compose.animation.fadeOut(Motion.tw(120))
        ) {
            Column(modifier = Modifier.fillMaxWidth()) {
                // The 1dp divider sits inside the animated body, so it appears and disappears with
                // the content rather than showing under a closed header.
                Box(
                    modifier = Modifier
                        .fillMaxWidth()
                        .height(1.dp)
                        .background(palette.line)
                )
                // Content reading LocalDrawerSections here gets null, not this drawer's sections.
                CompositionLocalProvider(LocalDrawerSections provides null) {
                    // Runs in the inner Column's scope, so ColumnScope modifiers in content apply
                    // below the divider.
                    content()
                }
            }
        }
    }
}
