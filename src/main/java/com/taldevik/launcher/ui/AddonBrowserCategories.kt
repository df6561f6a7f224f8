package com.taldevik.launcher.ui

import android.content.Context
import com.taldevik.launcher.runtime.WowAddonCatalog

/**
 * Loads the browser's addon categories, falling back to an empty list when
 * loading fails.
 */
suspend fun loadAddonCategories(context: Context): List<WowAddonCatalog.Category> =
    runCatching { WowAddonCatalog.categories(context) }.getOrDefault(emptyList())
