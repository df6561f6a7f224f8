package com.taldevik.launcher.ui

// Tabs of the Decky card.
internal enum class DeckyTab { INSTALLED, STORE, ZIP }
