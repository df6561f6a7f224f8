/*
 * Lists the guide page's sections in declaration order, each holding the string resource used as
 * its label.
 */
package com.taldevik.launcher.ui

import androidx.annotation.StringRes
import com.taldevik.launcher.R

enum class GuideSection(@param:StringRes val label: Int) {
    GUIDES(R.string.bottom_page_guides),
    ACHIEVEMENTS(R.string.achievements_title),
    WIKI(R.string.bottom_guides_wiki),
    MAPS(R.string.bottom_guides_maps),
    SAVED(R.string.bottom_guides_saved),
}
