/*
 * A stateless singleton that sends committed IME text to WaylandCompositor.textInputCommit.
 */
package com.taldevik.launcher

import com.taldevik.launcher.wayland.WaylandCompositor

internal object SessionActivityTextInputCommit : (String) -> Unit {
    override fun invoke(p1: String) = WaylandCompositor.textInputCommit(p1)
}
