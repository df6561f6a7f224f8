package com.taldevik.launcher.input

import android.content.Context

/** Short labels of PC (evdev) key codes. */
private val PC_KEY_LABELS: Map<Int, String> = buildMap {
    "1234567890".forEachIndexed { i, c -> put(2 + i, c.toString()) }
    "QWERTYUIOP".forEachIndexed { i, c -> put(16 + i, c.toString()) }
    "ASDFGHJKL".forEachIndexed { i, c -> put(30 + i, c.toString()) }
    "ZXCVBNM".forEachIndexed { i, c -> put(44 + i, c.toString()) }
    (1..10).forEach { put(58 + it, "F$it") }
    put(87, "F11"); put(88, "F12")
    put(1, "Esc"); put(12, "-"); put(13, "="); put(14, "Backspace"); put(15, "Tab")
    put(26, "["); put(27, "]"); put(28, "Enter"); put(29, "Ctrl"); put(39, ";"); put(40, "'")
    put(41, "`"); put(42, "Shift"); put(43, "\\"); put(51, ","); put(52, "."); put(53, "/")
    put(54, "Right Shift"); put(56, "Alt"); put(57, "Space"); put(58, "Caps Lock")
    put(69, "Num Lock"); put(97, "Right Ctrl"); put(99, "Print Screen"); put(100, "Right Alt")
    put(102, "Home"); put(103, "↑"); put(104, "Page Up"); put(105, "←"); put(106, "→")
    put(107, "End"); put(108, "↓"); put(109, "Page Down"); put(110, "Insert"); put(111, "Delete")
    put(125, "Super"); put(126, "Right Super"); put(127, "Menu")
}

/** The label of PC key [code]; "Key <code>" for codes without one. */
fun pcKeyLabel(context: Context, code: Int): String = PC_KEY_LABELS[code] ?: "Key $code"

@JvmName("pcKeyLabelOf")
fun Context.pcKeyLabel(code: Int): String = pcKeyLabel(this, code)
