package com.taldevik.launcher.ui

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import com.taldevik.launcher.R
import com.taldevik.launcher.session.SteamGuides
import com.taldevik.launcher.stores.SteamAchievements

@Composable
private fun GuidesSection(
    host: MenuHost,
    list: GuideList,
    tag: String,
    last: SteamGuides.Place?,
    onTag: (String) -> Unit,
    onOpen: (String) -> Unit,
) {
    SettingsGroup(stringResource(R.string.bottom_guides_steam)) {
        // Shown only when a last place exists. The trailing text gets 100 minus place.pct, so a
        // pct of 30 passes 70.
        last?.let { place ->
            PanelRow(
                title = stringResource(R.string.bottom_guides_continue),
                onClick = { onOpen(place.url) },
                testTag = "bottom-guides-continue",
                trailing = {
                    Text(
                        text = stringResource(R.string.bottom_version_current, 100 - place.pct),
                        style = MaterialTheme.typography.bodyMedium,
                        color = MaterialTheme.colorScheme.onSurfaceVariant,
                        maxLines = 1,
                    )
                },
            )
        }
        // Tag choices are built as (tag slug, label) pairs.
        ChoiceRow(
            host,
            "guides-tag",
            stringResource(R.string.bottom_guides_category),
            null,
            TAG_LABELS.map { (slug, resId) -> slug to stringResource(resId) },
            tag,
            onPick = { onTag(it) },
        )
        // A found but empty list still shows a row, so the section never ends up with only the tag
        // picker.
        when (list) {
            GuideList.Loading -> PanelRow(stringResource(R.string.achievements_reading))
            GuideList.Failed -> PanelRow(stringResource(R.string.bottom_guides_failed))
            is GuideList.Found -> if (list.guides.isEmpty()) {
                PanelRow(stringResource(R.string.bottom_guides_empty))
            } else {
                list.guides.forEach { guide -> GuideRow(guide) { onOpen(guide.url) } }
            }
        }
    }
}

/** Shows the Steam achievements of the given app, with a small gap above them. */
@Composable
private fun AchievementsSection(steamAppId: Long) {
    // Keyed on steamAppId, so the game object is rebuilt only when the id changes. A null state
    // returns early, drawing neither the gap nor the tab.
    val state = rememberAchievements(remember(steamAppId) { SteamAchievements.game(steamAppId) })
        ?: return
    Box(modifier = Modifier.padding(top = 8.dp)) {
        AchievementsTab(SteamAchievements.label, state)
    }
}
