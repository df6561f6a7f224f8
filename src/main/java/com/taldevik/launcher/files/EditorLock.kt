/*
 * Names the editor's lock kinds: none, binary, size, permission, lossy.
 */
package com.taldevik.launcher.files

enum class EditorLock {
    NONE,
    BINARY,
    TOO_LARGE,
    PERMISSION,
    LOSSY,
}
