/*
 * Module-internal file manager navigation actions: exit, return to start, back, up.
 */
package com.taldevik.launcher.files

internal enum class FileManagerNavigation {
    EXIT,
    RETURN_TO_START,
    BACK,
    UP,
}
