package com.taldevik.launcher.ui

import androidx.compose.ui.geometry.Rect

/**
 * Where a page flood starts: the triggering element's [bounds] and [corner] radius (px) in the
 * flood's coordinates, and the key of the page it opens, if any.
 */
class Origin(val bounds: Rect, val corner: Float, val target: String? = null)

/** How a page is being left: by following a link, or any other way. */
enum class PageLeave { Link, Other }

/** How a leaving page animates out: drains into its owner, hops along a link, or sinks. */
enum class PageExit { Drain, Hop, Sink }
