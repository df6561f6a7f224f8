/*
 * Holds the fourteen arguments of one desktopPageContent call so Compose can run them later as a
 * (Composer, Int) content lambda.
 */
package com.taldevik.launcher.ui

import androidx.compose.runtime.Composer
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector

// Forwards the captured arguments and the composer to desktopPageContent.
class DesktopPageLambda19(
    val title: String?,
    val subtitle: String?,
    val caption: String?,
    val item: Any?,
    val icon: ImageVector?,
    val selected: Boolean,
    val badge: String?,
    val count: Int?,
    val dimmed: Boolean,
    val tint: Color?,
    val onBounds: Function1<*, *>?,
    val changed: Int,
    val changed1: Int,
    val defaults: Int,
) : (Composer, Int) -> Unit {

    /**
     * The composer and changedFlags from each invocation go last; changed, changed1 and defaults
     * are the flags captured earlier and are passed on unchanged.
     */
    override fun invoke(composer: Composer, changedFlags: Int): Unit =
        desktopPageContent(
            title, subtitle, caption, item, icon, selected, badge, count, dimmed, tint,
            onBounds, changed, changed1, defaults, composer, changedFlags,
        )
}
