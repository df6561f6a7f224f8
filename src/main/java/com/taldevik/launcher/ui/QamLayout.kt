package com.taldevik.launcher.ui

object QamLayout {
    // align: -1 hugs the left, +1 the right, 0 pins the content band centre
    // over the box centre.
    fun fit(boxWidth: Float, boxHeight: Float, contentRight: Float, cssHeight: Float, align: Int = 0): Pair<Float, Float> {
        // The smaller ratio wins, so both the content band (0..contentRight) and the full height
        // fit.
        val s = minOf(boxWidth / contentRight, boxHeight / cssHeight)
        // The offset takes a share of the spare width: none for -1, half for 0, all for 1. For
        // example, box 1000, right 400 and s 2 leave 200, so centre gives 100.
        return s to ((boxWidth - contentRight * s) * (align.coerceIn(-1, 1) + 1) / 2f)
    }

    /**
     * Inverse of fit: maps a box point back to page CSS coordinates.
     */
    fun toCss(x: Float, y: Float, scale: Float, left: Float): Pair<Float, Float> = (x - left) / scale to y / scale

    // Widens the page's own container and lifts the tabs' max-width.
    private const val WIDE_CSS =
        "div.BasicUI { width: 100% !important; } div[class*=\\\"tab_\\\"] { max-width: none !important; }"
    /**
     * The leading space keeps this rule separate when it follows WIDE_CSS.
     */
    private const val PARKED_CSS = " #Footer { display: none !important; }"

    /**
     * Injects the wide and/or parked styles into the page, resets horizontal
     * scroll and reports the viewport width, height, pixel ratio and the
     * right edge of the content as a JSON array.
     */
    fun contentScript(wide: Boolean, parked: Boolean = wide): String =
        "(() => { let s = document.getElementById('dd-qam-wide'); if (!s) { s = document.createElement('style'); s.id = 'dd-qam-wide'; document.head.appendChild(s); } const css = '${if (wide) WIDE_CSS else ""}${if (parked) PARKED_CSS else ""}'; if (s.textContent !== css) s.textContent = css; if (document.scrollingElement.scrollLeft) document.scrollingElement.scrollLeft = 0; const w = innerWidth; let right = 0; for (const e of document.body.querySelectorAll('*')) { const r = e.getBoundingClientRect(); const tab = /(^| )tab_/.test(String(e.className)); if (r.width > 0 && r.height > 0 && (tab || r.width < w * 0.75) && r.right > right) right = r.right; } return JSON.stringify([w, innerHeight, devicePixelRatio, right]); })()"
}
