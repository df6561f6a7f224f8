package com.taldevik.launcher.input

import androidx.annotation.StringRes
import com.taldevik.launcher.R

/**
 * One key of the on-screen PC keyboard: its evdev [code], its [label] (or [labelRes] for named
 * keys), the label with Shift held ([shifted]), its width in key units ([weight]) and the
 * hideable [group] it belongs to, if any.
 */
data class PcKey(
    val code: Int,
    val label: String,
    val weight: Float = 1f,
    val shifted: String? = null,
    @StringRes val labelRes: Int = 0,
    val group: String? = null,
)

/** Modifier keys: Ctrl, Shift, Alt and Super, left and right. */
val PC_MODIFIERS: Set<Int> = setOf(29, 42, 54, 56, 97, 100, 125, 126)

/** The key groups the keyboard can hide. */
val PC_KEY_HIDDEN_GROUPS: List<String> = listOf("function", "nav", "arrows")

private fun named(code: Int, label: String, @StringRes res: Int, weight: Float = 1f, group: String? = null) =
    PcKey(code, label, weight, labelRes = res, group = group)

private fun chars(codes: IntRange, plain: String, shifted: String) =
    codes.mapIndexed { i, code -> PcKey(code, plain[i].toString(), shifted = shifted[i].toString()) }

/** The keyboard, row by row: function keys and navigation, digits, three letter rows, modifiers. */
val PC_KEY_ROWS: List<List<PcKey>> = listOf(
    listOf(named(1, "Esc", R.string.pckb_key_esc)) +
        (1..10).map { PcKey(58 + it, "F$it", group = "function") } +
        listOf(PcKey(87, "F11", group = "function"), PcKey(88, "F12", group = "function")) +
        listOf(
            named(110, "Ins", R.string.pckb_key_ins, group = "nav"),
            named(111, "Del", R.string.pckb_key_del, group = "nav"),
            named(102, "Home", R.string.pckb_key_home, group = "nav"),
            named(107, "End", R.string.pckb_key_end, group = "nav"),
            named(104, "PgUp", R.string.pckb_key_pgup, group = "nav"),
            named(109, "PgDn", R.string.pckb_key_pgdn, group = "nav"),
        ),
    listOf(PcKey(41, "`", shifted = "~")) + chars(2..13, "1234567890-=", "!@#$%^&*()_+") +
        named(14, "Backspace", R.string.pckb_key_backspace, 2f),
    listOf(named(15, "Tab", R.string.pckb_key_tab, 1.5f)) + chars(16..27, "qwertyuiop[]", "QWERTYUIOP{}") +
        PcKey(43, "\\", 1.5f, "|"),
    listOf(named(58, "Caps", R.string.pckb_key_caps, 1.75f)) + chars(30..40, "asdfghjkl;'", "ASDFGHJKL:\"") +
        named(28, "Enter", R.string.pckb_key_enter, 2.25f),
    listOf(named(42, "Shift", R.string.pckb_key_shift, 2.25f)) + chars(44..53, "zxcvbnm,./", "ZXCVBNM<>?") +
        named(54, "Shift", R.string.pckb_key_shift, 1.75f) + PcKey(103, "↑", group = "arrows"),
    listOf(
        named(29, "Ctrl", R.string.pckb_key_ctrl, 1.25f),
        named(125, "Super", R.string.pckb_key_super, 1.25f),
        named(56, "Alt", R.string.pckb_key_alt, 1.25f),
        named(57, "Space", R.string.pckb_key_space, 5f),
        named(100, "AltGr", R.string.pckb_key_altgr, 1.25f),
        named(97, "Ctrl", R.string.pckb_key_ctrl, 1.25f),
        PcKey(105, "←", group = "arrows"),
        PcKey(108, "↓", group = "arrows"),
        PcKey(106, "→", group = "arrows"),
    ),
)

/** Every key of [PC_KEY_ROWS] by code. */
val PC_KEYS: Map<Int, PcKey> = PC_KEY_ROWS.flatten().associateBy { it.code }
