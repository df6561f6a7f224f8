/*
 * Renders a settings row for choosing a session display resolution. The option list and pixel
 * sizes come from SessionDisplay using the panel size, and the stored choice is mapped onto one of
 * the listed keys. Ordinary picks go straight to onPick. The "custom" and "follow/custom" entries
 * instead set remembered flags that open a dialog, and confirming that dialog calls onPick with a
 * formatted value.
 */
package com.taldevik.launcher.ui

import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.runtime.mutableStateOf
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import com.taldevik.launcher.R
import com.taldevik.launcher.session.SessionDisplay

@Composable
fun ResolutionRow(
    host: MenuHost,
    id: String,
    title: String,
    stored: String,
    choice: String,
    link: String,
    followTarget: String,
    panel: Pair<Int, Int>,
    onPick: (String) -> Unit,
    modifier: Modifier = Modifier,
    landscape: Boolean = false,
    defaultToken: String = "720p",
) {
    // When stored equals link, the link entry is the selected value whatever choice holds, and the
    // custom labels show no pixel sizes.
    val exempt = stored == link
    val shownPixels = SessionDisplay.resolveChoice(panel, choice, landscape)
    val screenPixels = SessionDisplay.resolveChoice(panel, "screen", landscape)

    // With the default "720p" token the options are used unchanged; any other token is put first
    // in the list.
    val presets = SessionDisplay.resolutionOptions(panel).let {
        if (defaultToken == "720p") it
        else listOf(defaultToken) + it
    }

    // A follow choice that is not a listed preset is a user-set scale, so it is selected under
    // "follow/custom".
    val followIsCustom = !exempt && SessionDisplay.isFollow(choice) &&
        !presets.contains(choice)
    // A non-follow choice that resolves to the same pixels as "screen" is shown as "screen", so an
    // explicit size equal to the screen's selects the screen entry.
    val shown = if (exempt) link
    else if (SessionDisplay.isFollow(choice) || shownPixels != screenPixels) choice
    else "screen"
    // These flags live across recompositions; setting one to true shows its dialog below the row.
    val dialog = remember { mutableStateOf(false) }
    val followDialog = remember { mutableStateOf(false) }

    val followPixels = SessionDisplay.resolveChoice(panel, followTarget, landscape)
    // Only link equal to "link/landscape" picks the landscape label; every other link gets the
    // portrait one.
    val followLabel = stringResource(
        if (link == "link/landscape") {
            R.string.display_follow_landscape
        } else {
            R.string.display_follow_portrait
        },
        followPixels.first,
        followPixels.second,
    )
    // Entries keep this order: the link entry first, then the presets, then the two custom entries
    // last.
    val values = buildList {
        add(link to followLabel)
        presets.forEach { preset ->
            val pixels = SessionDisplay.resolveChoice(panel, preset, landscape)
            val label = when {
                preset == "screen" ->
                    stringResource(
                        R.string.display_match_screen,
                        screenPixels.first,
                        screenPixels.second,
                    )
                preset == "follow" ->
                    stringResource(R.string.display_follow_screen)
                SessionDisplay.isFollow(preset) -> {
                    // A preset whose scale cannot be read is labelled with scale 1.
                    val r = SessionDisplay.followScale(preset) ?: 1f
                    "${stringResource(
                        R.string.display_follow_screen_scaled,
                        SessionDisplay.formatScale(r),
                    )} (${pixels.first}×${pixels.second})"
                }
                // Checked after the screen and follow cases, so the default marker only applies to
                // plain size presets.
                preset == defaultToken ->
                    stringResource(
                        R.string.mode_res_default,
                        "${pixels.first}×${pixels.second}",
                    )
                else -> "${pixels.first}×${pixels.second}"
            }
            add(preset to label)
        }
        // Unless the current choice is a custom follow scale, this label shows "…" and no pixel
        // size.
        add(
            "follow/custom" to
                "${stringResource(
                    R.string.display_follow_screen_scaled,
                    if (followIsCustom) {
                        SessionDisplay.formatScale(SessionDisplay.followScale(choice) ?: 1f)
                    } else {
                        "…"
                    },
                )}${if (followIsCustom) {
                    " (${shownPixels.first}×${shownPixels.second})"
                } else {
                    ""
                }}",
        )
        add(
            "custom" to
                if (shown !in presets && !exempt) {
                    stringResource(
                        R.string.mode_res_custom_value,
                        shownPixels.first,
                        shownPixels.second,
                    )
                } else {
                    stringResource(R.string.mode_res_custom)
                },
        )
    }
    // The selected key is shown when it is a listed preset or the row is exempt; otherwise it is
    // "follow/custom" or "custom".
    ChoiceRow(
        host,
        id = id,
        title = title,
        help = stringResource(R.string.common_applies_next_session),
        values = values,
        current = if (shown in presets || exempt) {
            shown
        } else {
            if (followIsCustom) "follow/custom"
            else "custom"
        },
        onChange = { value ->
            when (value) {
                "custom" -> dialog.value = true
                "follow/custom" -> followDialog.value = true
                else -> onPick(value)
            }
        },
        modifier = modifier,
    )
    if (dialog.value) {
        // Confirming passes the size to onPick as width, a lowercase x, then height.
        CustomResolutionDialog(
            initial = shownPixels,
            onConfirm = {
                dialog.value = false
                onPick("${it.first}x${it.second}")
            },
            onDismiss = { dialog.value = false },
            landscape = landscape,
        )
    }
    if (followDialog.value) {
        // A stored scale is prefilled only when it is above 1; otherwise the dialog starts with
        // null.
        CustomFollowScaleDialog(
            initial = SessionDisplay.followScale(choice)?.takeIf { it > 1f },
            onConfirm = {
                followDialog.value = false
                onPick(SessionDisplay.followScaled(it))
            },
            onDismiss = { followDialog.value = false },
        )
    }
}
