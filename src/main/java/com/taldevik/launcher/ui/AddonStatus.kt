package com.taldevik.launcher.ui

/** Where one addon stands in this install. */
enum class AddonStatus { INSTALL, UPDATE, INSTALLED }
