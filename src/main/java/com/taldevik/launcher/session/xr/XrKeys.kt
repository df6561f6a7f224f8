package com.taldevik.launcher.session.xr

import androidx.compose.ui.text.TextRange
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.text.input.ImeOptions
import androidx.compose.ui.text.input.TextFieldValue

/**
 * The virtual keyboard's pure pieces: the letter/symbol key grid and the
 * text-editing semantics of insert/backspace/return. The panel supplies the
 * [TextFieldValue].
 */
internal object XrKeys {
    /** QWERTY letter rows, lowercase; [rows] uppercases when shifted. */
    private val letters = listOf("qwertyuiop", "asdfghjkl", "zxcvbnm")

    /** The symbols/numbers layer. */
    private val symbols = listOf("1234567890", "@#&*-+=()", "!?:;'\"/,")

    /** The key grid for the current layer + shift. */
    fun rows(numbers: Boolean, shift: Boolean): List<String> =
        (if (numbers) symbols else letters).map {
            // Shift only affects the letter layer. Symbols are never changed.
            if (shift && !numbers) it.uppercase() else it
        }

    /** Insert [text] at the cursor, replacing a selection; cursor lands after it. */
    fun insert(value: TextFieldValue, text: String): TextFieldValue {
        // The selection may be reversed (start after end), so it is put in order first. Example:
        // "abc" with selection (3,1) and "X" gives "aX", cursor 2.
        val start = minOf(value.selection.start, value.selection.end)
        val end = maxOf(value.selection.start, value.selection.end)
        return TextFieldValue(
            text = value.text.substring(0, start) + text + value.text.substring(end),
            selection = TextRange(start + text.length),
        )
    }

    /** Delete the selection, or the codepoint before the cursor. */
    fun backspace(value: TextFieldValue): TextFieldValue {
        val start = minOf(value.selection.start, value.selection.end)
        val end = maxOf(value.selection.start, value.selection.end)
        if (start != end) return TextFieldValue(
            value.text.substring(0, start) + value.text.substring(end),
            TextRange(start),
        )
        // A cursor at the start with nothing selected leaves the value unchanged.
        if (start == 0) return value
        // Steps back one code point, so a surrogate pair is removed whole. Example: "a😀" with
        // cursor 3 gives prev 1.
        val prev = value.text.offsetByCodePoints(start, -1)
        return TextFieldValue(
            value.text.substring(0, prev) + value.text.substring(start),
            TextRange(prev),
        )
    }

    /** Whether Enter submits rather than inserting a newline: a single-line
     *  field whose IME action is neither Default nor None (multi-line fields
     *  keep newlines). */
    fun returnSends(options: ImeOptions): Boolean =
        options.imeAction != ImeAction.Default &&
            options.imeAction != ImeAction.None &&
            options.singleLine

    /** Hold-to-repeat timing: the first delay, then the repeat interval. */
    const val REPEAT_DELAY_MS = 450L
    /**
     * After 450 ms, repeats arrive every 50 ms, about 20 per second.
     */
    const val REPEAT_MS = 50L
}
