/*
 * Looks up the guide list for an id, a header and the selected tag.
 */
package com.taldevik.launcher.ui

import androidx.compose.runtime.MutableState

import com.taldevik.launcher.session.SteamGuides

/**
 * A null id returns null without calling SteamGuides.list.
 */
internal fun guidesPanelGuides(
    id: Long?,
    header: String,
    tag: MutableState<String?>,
): List<SteamGuides.Guide>? =
    SteamGuides.list(id ?: return null, header, tag.value)
