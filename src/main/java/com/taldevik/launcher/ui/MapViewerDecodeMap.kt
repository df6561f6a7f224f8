package com.taldevik.launcher.ui

import androidx.compose.ui.graphics.ImageBitmap
import java.io.File
import kotlinx.coroutines.CoroutineScope

// Loads the map image off the composition.
private suspend fun CoroutineScope.loadMap(file: File): ImageBitmap? = decodeMap(file)
