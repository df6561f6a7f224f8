package com.taldevik.launcher.session.xr

/** What a ray struck this frame, and where on that panel's face. */
class XrHit(val panel: XrPanelState, val x: Float, val y: Float, val distance: Float)
