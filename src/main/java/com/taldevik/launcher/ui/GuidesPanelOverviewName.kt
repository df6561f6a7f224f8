/*
 * Gets the name of the IdleHome overview for an id.
 */
package com.taldevik.launcher.ui

import android.content.Context

/**
 * Null when id is null or overview returns null.
 */
internal fun guidesPanelOverviewName(context: Context, id: Long?): String? =
    id?.let { IdleHome.overview(context, it) }?.name
