/*
 * Maps key names to Linux input key codes and looks a code up by name. The map is a linkedMapOf,
 * so iterating codes yields names in the order they are declared here, not sorted by code. Lookups
 * are exact and case-sensitive.
 */
package com.taldevik.launcher.input

object GestureKeys {
    // Linux key codes.
    val codes: Map<String, Int> = linkedMapOf(
        "ESC" to 1, "1" to 2, "2" to 3, "3" to 4, "4" to 5, "5" to 6, "6" to 7, "7" to 8, "8" to 9, "9" to 10,
        "0" to 11, "MINUS" to 12, "EQUAL" to 13, "BKSP" to 14, "TAB" to 15,
        "Q" to 16, "W" to 17, "E" to 18, "R" to 19, "T" to 20, "Y" to 21, "U" to 22, "I" to 23, "O" to 24, "P" to 25,
        "BRACKET_LEFT" to 26, "BRACKET_RIGHT" to 27, "ENTER" to 28, "CTRL_L" to 29,
        "A" to 30, "S" to 31, "D" to 32, "F" to 33, "G" to 34, "H" to 35, "J" to 36, "K" to 37, "L" to 38,
        "SEMICOLON" to 39, "APOSTROPHE" to 40, "GRAVE" to 41, "SHIFT_L" to 42, "BACKSLASH" to 43,
        "Z" to 44, "X" to 45, "C" to 46, "V" to 47, "B" to 48, "N" to 49, "M" to 50,
        "COMMA" to 51, "PERIOD" to 52, "SLASH" to 53, "SHIFT_R" to 54, "KP_MULTIPLY" to 55,
        "ALT_L" to 56, "SPACE" to 57, "CAPS_LOCK" to 58,
        "F1" to 59, "F2" to 60, "F3" to 61, "F4" to 62, "F5" to 63, "F6" to 64, "F7" to 65, "F8" to 66,
        "F9" to 67, "F10" to 68, "NUM_LOCK" to 69, "SCROLL_LOCK" to 70,
        "KP_7" to 71, "KP_8" to 72, "KP_9" to 73, "KP_SUBTRACT" to 74, "KP_4" to 75, "KP_5" to 76, "KP_6" to 77,
        "KP_ADD" to 78, "KP_1" to 79, "KP_2" to 80, "KP_3" to 81, "KP_0" to 82, "KP_DEL" to 83,
        "F11" to 87, "F12" to 88, "KP_ENTER" to 96, "CTRL_R" to 97, "KP_DIVIDE" to 98, "PRTSCN" to 99,
        "ALT_R" to 100, "HOME" to 102, "UP" to 103, "PRIOR" to 104, "LEFT" to 105, "RIGHT" to 106,
        "END" to 107, "DOWN" to 108, "NEXT" to 109, "INSERT" to 110, "DEL" to 111,
    )

    @JvmStatic
    fun code(name: String): Int? = codes[name]
}
