package com.taldevik.launcher.ui

/**
 * Largest rect with width:height = desktopW:desktopH that fits the area.
 * Returns (width, height) in the same unit as the inputs. If the fit is
 * within 4 units of the area on both axes, the full area is returned
 * instead. Degenerate inputs (any non-positive dimension) return the area
 * unchanged.
 */
fun fitDesktop(areaW: Int, areaH: Int, desktopW: Int, desktopH: Int): Pair<Int, Int> {
    if (areaW <= 0 || areaH <= 0 || desktopW <= 0 || desktopH <= 0) return areaW to areaH
    // Compare aspect ratios without dividing: width-limited when
    // areaW*desktopH <= areaH*desktopW. Long math avoids overflow.
    val areaWLong = areaW.toLong()
    val areaHLong = areaH.toLong()
    val desktopWLong = desktopW.toLong()
    val desktopHLong = desktopH.toLong()
    val widthLimited = areaWLong * desktopHLong <= areaHLong * desktopWLong
    // Integer division truncates, so the fit never exceeds the area. Example: area 1000x600 with
    // desktop 1920x1080 is width-limited (1,080,000 <= 1,152,000), giving 1000x562.
    var fitW: Int = if (widthLimited) areaW else (areaHLong * desktopWLong / desktopHLong).toInt()
    var fitH: Int = if (widthLimited) (areaWLong * desktopHLong / desktopWLong).toInt() else areaH
    // snap to the full area when within a few units
    if (areaW - fitW <= 4 && areaH - fitH <= 4) {
        fitW = areaW
        fitH = areaH
    }
    return fitW to fitH
}
