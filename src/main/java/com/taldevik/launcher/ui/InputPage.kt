/*
 * Lists the five input pages: home, profile, source, layouts and reuse.
 */
package com.taldevik.launcher.ui

internal enum class InputPage { HOME, PROFILE, SOURCE, LAYOUTS, REUSE }
