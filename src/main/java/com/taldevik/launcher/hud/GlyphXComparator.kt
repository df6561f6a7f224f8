/*
 * Sorts HUD view glyphs left to right by ascending x position.
 */
package com.taldevik.launcher.hud

// Orders glyphs from left to right by their x position.
internal class GlyphXComparator : Comparator<TaldeVikHudView.Glyph> {
    override fun compare(a: TaldeVikHudView.Glyph, b: TaldeVikHudView.Glyph): Int = compareValues(a.x, b.x)
}
