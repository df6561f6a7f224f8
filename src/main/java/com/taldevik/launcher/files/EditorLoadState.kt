/*
 * Lists the stages an editor load can be in or end at.
 */
package com.taldevik.launcher.files

enum class EditorLoadState {
    LOADING,
    READY,
    TOO_LARGE,
    UNREADABLE,
}
