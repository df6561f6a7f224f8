package com.taldevik.launcher.ui

import androidx.compose.ui.graphics.vector.ImageVector
import java.io.File

/** A named root directory with an icon. */
class SyncLocation(val root: File, val label: String, val icon: ImageVector)
