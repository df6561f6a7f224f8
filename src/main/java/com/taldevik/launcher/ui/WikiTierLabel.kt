package com.taldevik.launcher.ui

import androidx.compose.runtime.Composable
import androidx.compose.ui.res.stringResource

/**
 * The tier row's value: the localized tier label in the tier's color
 * (via [tierLabel] and [tierColor]).
 */
@Composable
fun WikiTierLabel(t: String) =
    PanelValue(stringResource(tierLabel(t)), tierColor(t))
