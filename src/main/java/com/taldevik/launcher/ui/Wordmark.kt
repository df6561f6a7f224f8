/*
 * Draws the app_name string in one black-weight, unwrapped line split into two colors at its last
 * capital letter. The size is given in Dp and turned into sp through the current density.
 */
package com.taldevik.launcher.ui

import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.SpanStyle
import androidx.compose.ui.text.buildAnnotatedString
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.withStyle
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import com.taldevik.launcher.R

/**
 * The app's name as a two-tone wordmark, [fontSize] tall: the part before its last capital in
 * [base], the rest in [accentCol].
 */
@Composable
fun Wordmark(
    fontSize: Dp = 14.dp,
    base: Color = MaterialTheme.colorScheme.onBackground,
    accentCol: Color = LocalPalette.current.signal,
) {
    val name = stringResource(R.string.app_name)
    // For a name like "NightOwl" the last capital is at 5, so "Night" takes base and "Owl" takes
    // accentCol. When the only capital is the first letter, or there is none, split is the full
    // length: the whole name is in base and the accent part is empty.
    val split = name.indexOfLast { it.isUpperCase() }.takeIf { it > 0 } ?: name.length
    Text(
        buildAnnotatedString {
            withStyle(SpanStyle(color = base)) { append(name.substring(0, split)) }
            withStyle(SpanStyle(color = accentCol)) { append(name.substring(split)) }
        },
        fontSize = with(LocalDensity.current) { fontSize.toSp() },
        fontWeight = FontWeight.Black,
        maxLines = 1,
        softWrap = false,
    )
}
