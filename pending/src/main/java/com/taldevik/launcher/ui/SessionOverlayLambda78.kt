/*
 * Stores sessionOverlay's fourteen arguments as fixed private fields, and invoke passes each one
 * back by name, returning sessionOverlay's result.
 */
package com.taldevik.launcher.ui

import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier

/**
 * Holds every sessionOverlay argument so the call can be repeated.
 */
internal class SessionOverlayLambda78(
    private val host: MenuHost,
    private val text: String,
    private val subtitle: String,
    private val hint: String,
    private val items: List<Any?>,
    private val value: Any?,
    private val tag: String,
    private val modifier: Modifier,
    private val enabled: Boolean,
    private val label: String,
    private val onChange: (Any?) -> Any?,
    private val index: Int,
    private val count: Int,
    private val flags: Int,
) {
    /**
     * Can only be called from another composable; each call re-runs sessionOverlay with the same
     * stored values, because the fields are read-only.
     */
    @Composable
    operator fun invoke(): Any? = sessionOverlay(
        host = host, text = text, subtitle = subtitle, hint = hint, items = items, value = value, tag = tag,
        modifier = modifier, enabled = enabled, label = label, onChange = onChange, index = index, count = count, flags = flags,
    )
}
