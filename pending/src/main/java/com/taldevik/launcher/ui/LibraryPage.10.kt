package com.taldevik.launcher.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.hoverable
import androidx.compose.foundation.LocalIndication
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ManageAccounts
import androidx.compose.material.icons.filled.Tune
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.geometry.Rect
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.boundsInRoot
import androidx.compose.ui.layout.onGloballyPositioned
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import com.taldevik.launcher.R
import com.taldevik.launcher.stores.Store
import com.taldevik.launcher.stores.StoresState

@Composable
private fun StoreAccountButton(store: Store) {
    val ctx = LocalContext.current
    val cs = MaterialTheme.colorScheme
    // When no account name is recorded for this store, the store label is used, so the description
    // always names something.
    val who = StoresState.accounts[store] ?: store.label
    val desc = stringResource(R.string.stores_signout_named, who)
    val title = stringResource(R.string.stores_signout_title, store.label)
    val note = stringResource(R.string.stores_signout_note)
    val stay = stringResource(R.string.stores_signout_stay)
    val go = stringResource(R.string.stores_signout_go)
    // The button's bounds in root coordinates, refreshed on every layout pass, so the confirmation
    // can be placed to the button's left.
    val anchor = remember { mutableStateOf<Rect?>(null) }
    Box(Modifier.onGloballyPositioned { anchor.value = it.boundsInRoot() }) {
        HeaderIconButton(
            desc,
            Icons.Filled.ManageAccounts,
            testTag = "library-account",
            onClick = {
                val at = anchor.value
                if (at == null) {
                    // Not laid out yet: sign out without asking
                    StoresState.signOut(ctx, store)
                    // This skips the confirmation entirely; nothing is shown.
                    return@HeaderIconButton
                }
                Steps.ask(
                    StepAsk(
                        anchor = at, side = StepSide.Left,
                        accent = cs.error, gapDp = 8.dp, lines = 3,
                        header = {
                            Icon(
                                Icons.Filled.ManageAccounts,
                                null,
                                tint = cs.error,
                            )
                        },
                        body = { close ->
                            Column(
                                Modifier.fillMaxWidth()
                                    .background(cs.surface)
                                    .padding(start = 14.dp, top = 9.dp, end = 14.dp, bottom = 6.dp),
                            ) {
                                Text(
                                    title,
                                    style = MaterialTheme.typography.labelMedium,
                                    color = cs.onSurface,
                                )
                                Spacer(Modifier.height(3.dp))
                                Text(
                                    note,
                                    style = MaterialTheme.typography.labelSmall,
                                    color = cs.onSurfaceVariant,
                                )
                                Row {
                                    TextButton(onClick = close) {
                                        Text(stay, color = cs.onSurface)
                                    }
                                    // The prompt closes before the sign-out starts, and the
                                    // sign-out runs only from this button. Dismissing the prompt
                                    // with the other button leaves the account signed in.
                                    TextButton(onClick = {
                                        close()
                                        StoresState.signOut(ctx, store)
                                    }) {
                                        Text(go, color = cs.error)
                                    }
                                }
                            }
                        },
                    ),
                )
            },
        )
    }
}

@Composable
private fun CustomGamesCard(scale: Dp, games: List<Any>) {
    HeroWallCard(
        label = stringResource(R.string.library_custom_games),
        games = games,
        accent = sourceColours("added"),
        scale = scale,
        modifier = Modifier.testTag("library-custom-empty"),
        empty = {
            Text(
                stringResource(R.string.library_custom_desc),
                color = LocalPalette.current.textSecondary,
                style = MaterialTheme.typography.labelMedium,
            )
        },
    )
}

/** The colour of a row's corner dot for a source tag, or null when the source has no dot. */
internal fun sourceDot(src: String): Color? {
    // A connected store's dot is its own colour, dimmed when signed out or its sign-in has
    // expired, unless the sample library preview is on.
    Store.byId(src)?.let { st ->
        val preview = DevPreview.library == LibraryPreview.SAMPLE
        // The sample preview overrides every other state. Otherwise the signed-out preview, a
        // missing sign-in, or an expiry flag of exactly true dims the dot; a null expiry entry
        // counts as not expired.
        val dimmed = !preview && (DevPreview.library == LibraryPreview.SIGNED_OUT ||
            !StoresState.isSignedIn(st) || (StoresState.expired[st] == true))
        // For example, a signed-out store's dot keeps its hue at 0.35 alpha, while a signed-in,
        // unexpired one stays fully opaque.
        return sourceColours(src).dot.copy(alpha = if (dimmed) 0.35f else 1f)
    }
    // Store ids are matched first, so any tag that resolves to a store never reaches the fixed
    // tags below.
    if (src == "favorites") return favoritesColours.dot
    if (src == "hidden") return HIDDEN_DOT
    // Any other tag gets no dot.
    return if (src == "steam" || src == "added" || src == "collection")
        sourceColours(src).dot else null
}

/** The Library's tune chip: opens [ManageStores], with this chip as the place focus returns to. */
@Composable
fun ManageStoresChip() {
    val cs = MaterialTheme.colorScheme
    val P = LocalPalette.current
    val interactions = remember { MutableInteractionSource() }
    // This hover state drives both the border and the icon tint.
    val hot = interactions.rememberHot()
    val selfTile = remember { FocusRequester() }
    val manage = stringResource(R.string.library_manage_stores)
    // The lambda is remembered so the same instance serves both pointer clicks and controller
    // confirm, and it is not rebuilt on recomposition.
    val openNav = remember { {
        ManageStores.returnTo = selfTile  // Back lands on this chip
        ManageStores.custom = true        // the Library variant
        ManageStores.open = true
    } }
    Box(
        Modifier
            .paneItem("libchip:manage")
            .focusRequester(selfTile)
            .testTag("library-manage-stores")
            .size(44.dp)
            .clip(CircleShape)
            .background(cs.surface)
            .glideBorder(hot, CircleShape, P.signal, P.line)
            .hoverable(interactions)
            .clickable(
                interactionSource = interactions,
                indication = LocalIndication.current,
                role = Role.Button,
                onClickLabel = manage,
                onClick = openNav,
            )
            .controllerConfirm(onClick = openNav),
        contentAlignment = Alignment.Center,
    ) {
        // The icon carries the label as its content description, and the clickable carries it as
        // its action label.
        Icon(
            Icons.Filled.Tune,
            manage,
            Modifier.size(20.dp),
            tint = if (hot) cs.onBackground else cs.onSurfaceVariant,
        )
    }
}
