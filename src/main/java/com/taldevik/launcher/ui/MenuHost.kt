package com.taldevik.launcher.ui

import androidx.compose.runtime.Composable
import androidx.compose.runtime.Stable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue

/**
 * The menus of one settings surface: [open] holds the key of the one menu that is open, or null,
 * so opening a menu closes any other on the same host.
 */
@Stable
class MenuHost {
    var open: String? by mutableStateOf(null)
}

@Composable
fun rememberMenuHost(): MenuHost = remember { MenuHost() }
