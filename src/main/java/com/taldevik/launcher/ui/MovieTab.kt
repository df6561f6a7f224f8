/*
 * Lists four fixed tab values; declaration order sets their ordinals.
 */
package com.taldevik.launcher.ui

enum class MovieTab { INSTALLED, IMPORT, REPO, SOUND }
