package com.taldevik.launcher.input

import android.view.KeyEvent

/** Android key codes and characters as Linux evdev key codes (US layout). */
object EvdevKeys {
    private val BY_KEYCODE: Map<Int, Int> = buildMap {
        // Letters: KEYCODE_A..Z to their evdev keys.
        val letters = intArrayOf(30, 48, 46, 32, 18, 33, 34, 35, 23, 36, 37, 38, 50, 49, 24, 25, 16, 19, 31, 20, 22, 47, 17, 45, 21, 44)
        letters.forEachIndexed { i, code -> put(KeyEvent.KEYCODE_A + i, code) }
        // Digits: KEYCODE_0..9; evdev has 1..9 at 2..10 and 0 at 11.
        put(KeyEvent.KEYCODE_0, 11)
        for (d in 1..9) put(KeyEvent.KEYCODE_0 + d, 1 + d)
        // Function keys F1..F10 at 59..68, F11 and F12 at 87 and 88.
        for (f in 0..9) put(KeyEvent.KEYCODE_F1 + f, 59 + f)
        put(KeyEvent.KEYCODE_F11, 87); put(KeyEvent.KEYCODE_F12, 88)
        put(KeyEvent.KEYCODE_ESCAPE, 1)
        put(KeyEvent.KEYCODE_MINUS, 12); put(KeyEvent.KEYCODE_EQUALS, 13)
        put(KeyEvent.KEYCODE_DEL, 14); put(KeyEvent.KEYCODE_TAB, 15)
        put(KeyEvent.KEYCODE_LEFT_BRACKET, 26); put(KeyEvent.KEYCODE_RIGHT_BRACKET, 27)
        put(KeyEvent.KEYCODE_ENTER, 28); put(KeyEvent.KEYCODE_CTRL_LEFT, 29)
        put(KeyEvent.KEYCODE_SEMICOLON, 39); put(KeyEvent.KEYCODE_APOSTROPHE, 40)
        put(KeyEvent.KEYCODE_GRAVE, 41); put(KeyEvent.KEYCODE_SHIFT_LEFT, 42)
        put(KeyEvent.KEYCODE_BACKSLASH, 43); put(KeyEvent.KEYCODE_COMMA, 51)
        put(KeyEvent.KEYCODE_PERIOD, 52); put(KeyEvent.KEYCODE_SLASH, 53)
        put(KeyEvent.KEYCODE_SHIFT_RIGHT, 54); put(KeyEvent.KEYCODE_NUMPAD_MULTIPLY, 55)
        put(KeyEvent.KEYCODE_ALT_LEFT, 56); put(KeyEvent.KEYCODE_SPACE, 57)
        put(KeyEvent.KEYCODE_CAPS_LOCK, 58); put(KeyEvent.KEYCODE_NUM_LOCK, 69)
        put(KeyEvent.KEYCODE_SCROLL_LOCK, 70)
        put(KeyEvent.KEYCODE_NUMPAD_7, 71); put(KeyEvent.KEYCODE_NUMPAD_8, 72); put(KeyEvent.KEYCODE_NUMPAD_9, 73)
        put(KeyEvent.KEYCODE_NUMPAD_SUBTRACT, 74)
        put(KeyEvent.KEYCODE_NUMPAD_4, 75); put(KeyEvent.KEYCODE_NUMPAD_5, 76); put(KeyEvent.KEYCODE_NUMPAD_6, 77)
        put(KeyEvent.KEYCODE_NUMPAD_ADD, 78)
        put(KeyEvent.KEYCODE_NUMPAD_1, 79); put(KeyEvent.KEYCODE_NUMPAD_2, 80); put(KeyEvent.KEYCODE_NUMPAD_3, 81)
        put(KeyEvent.KEYCODE_NUMPAD_0, 82); put(KeyEvent.KEYCODE_NUMPAD_DOT, 83)
        put(KeyEvent.KEYCODE_NUMPAD_ENTER, 96); put(KeyEvent.KEYCODE_CTRL_RIGHT, 97)
        put(KeyEvent.KEYCODE_NUMPAD_DIVIDE, 98); put(KeyEvent.KEYCODE_SYSRQ, 99)
        put(KeyEvent.KEYCODE_ALT_RIGHT, 100)
        put(KeyEvent.KEYCODE_MOVE_HOME, 102); put(KeyEvent.KEYCODE_DPAD_UP, 103)
        put(KeyEvent.KEYCODE_PAGE_UP, 104); put(KeyEvent.KEYCODE_DPAD_LEFT, 105)
        put(KeyEvent.KEYCODE_DPAD_RIGHT, 106); put(KeyEvent.KEYCODE_MOVE_END, 107)
        put(KeyEvent.KEYCODE_DPAD_DOWN, 108); put(KeyEvent.KEYCODE_PAGE_DOWN, 109)
        put(KeyEvent.KEYCODE_INSERT, 110); put(KeyEvent.KEYCODE_FORWARD_DEL, 111)
        put(KeyEvent.KEYCODE_VOLUME_MUTE, 113); put(KeyEvent.KEYCODE_VOLUME_DOWN, 114)
        put(KeyEvent.KEYCODE_VOLUME_UP, 115); put(KeyEvent.KEYCODE_BREAK, 119)
        put(KeyEvent.KEYCODE_META_LEFT, 125); put(KeyEvent.KEYCODE_META_RIGHT, 126)
        put(KeyEvent.KEYCODE_MENU, 139)
        put(KeyEvent.KEYCODE_MEDIA_NEXT, 163); put(KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE, 164)
        put(KeyEvent.KEYCODE_MEDIA_PREVIOUS, 165); put(KeyEvent.KEYCODE_MEDIA_STOP, 166)
    }

    /** Shifted symbols on a US keyboard, each with the character of the same key. */
    private val UNSHIFTED: Map<Char, Char> = "~!@#$%^&*()_+{}|:\"<>?"
        .zip("`1234567890-=[]\\;',./").toMap()

    /** Characters typed without Shift, each with its Android key code. */
    private val BY_CHAR: Map<Char, Int> = buildMap {
        for (c in 'a'..'z') put(c, KeyEvent.KEYCODE_A + (c - 'a'))
        for (c in 'A'..'Z') put(c, KeyEvent.KEYCODE_A + (c - 'A'))
        for (c in '0'..'9') put(c, KeyEvent.KEYCODE_0 + (c - '0'))
        put(' ', KeyEvent.KEYCODE_SPACE); put('\n', KeyEvent.KEYCODE_ENTER); put('\t', KeyEvent.KEYCODE_TAB)
        put('`', KeyEvent.KEYCODE_GRAVE); put('-', KeyEvent.KEYCODE_MINUS); put('=', KeyEvent.KEYCODE_EQUALS)
        put('[', KeyEvent.KEYCODE_LEFT_BRACKET); put(']', KeyEvent.KEYCODE_RIGHT_BRACKET)
        put('\\', KeyEvent.KEYCODE_BACKSLASH); put(';', KeyEvent.KEYCODE_SEMICOLON)
        put('\'', KeyEvent.KEYCODE_APOSTROPHE); put(',', KeyEvent.KEYCODE_COMMA)
        put('.', KeyEvent.KEYCODE_PERIOD); put('/', KeyEvent.KEYCODE_SLASH)
    }

    /** The evdev code of Android [keyCode], or 0 when it has none. */
    fun fromKeyCode(keyCode: Int): Int = BY_KEYCODE[keyCode] ?: 0

    /** For a shifted symbol [unicode], the character on the same key without Shift; else 0. */
    fun unshiftedChar(unicode: Int): Int = UNSHIFTED[unicode.toChar()]?.code ?: 0

    /** The Android key code that types character [unicode], or KEYCODE_UNKNOWN. */
    fun keycodeForChar(unicode: Int): Int = BY_CHAR[unicode.toChar()] ?: KeyEvent.KEYCODE_UNKNOWN
}
