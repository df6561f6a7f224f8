/*
 * Pairs a metric key with its label's string resource ID.
 */
package com.taldevik.launcher.ui

internal class HudMetric(val key: String, @androidx.annotation.StringRes val label: Int)
