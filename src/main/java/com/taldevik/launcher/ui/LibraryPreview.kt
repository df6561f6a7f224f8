package com.taldevik.launcher.ui

/** Library preview modes. */
enum class LibraryPreview { OFF, NOTHING_INSTALLED, SIGNED_OUT, SAMPLE }
