/*
 * Edits the color as hex text and keeps the HSV state in step whenever the text parses. Field
 * focus is mirrored into typingHex, and Done applies the parsed color and closes.
 */
package com.taldevik.launcher.ui

import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.text.input.KeyboardType
import com.taldevik.launcher.R

/**
 * Done parses the stored text again, so text that does not parse neither applies nor closes.
 */
@Composable
internal fun HexFieldContent(
    modifier: Modifier,
    beside: Boolean,
    onApply: (Int) -> Unit,
    close: () -> Unit,
    hexText: MutableState<String>, hue: MutableState<Float>,
    sat: MutableState<Float>, value: MutableState<Float>,
    typingHex: MutableState<Boolean>,
) {
    // The raw text is always stored, even when it does not parse; a null from parseHex then leaves
    // hue, saturation and brightness as they were.
    AdbTextField(
        value = hexText.value,
        onValueChange = { txt ->
            hexText.value = txt
            // A valid hex code moves the HSV selection to match it.
            ThemeColors.parseHex(txt)?.let { argb ->
                ThemeColors.toHsv(argb).let {
                    hue.value = it.h; sat.value = it.s; value.value = it.v
                }
            }
        },
        label = "",
        keyboardType = KeyboardType.Ascii, imeAction = ImeAction.Done,
        modifier = modifier,
        placeholder = stringResource(R.string.theme_color_hex),
        compact = beside, onFocusChanged = { f -> typingHex.value = f },
        onDone = {
            ThemeColors.parseHex(hexText.value)?.let { argb -> onApply(argb); close() }
        },
        autoFocus = false,
    )
}
