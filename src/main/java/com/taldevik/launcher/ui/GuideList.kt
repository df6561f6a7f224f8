/*
 * Three states of a guide list: loading, failed, or holding found guides.
 */
package com.taldevik.launcher.ui

import com.taldevik.launcher.session.SteamGuides

internal sealed class GuideList {
    object Loading : GuideList()
    object Failed : GuideList()
    class Found(val guides: List<SteamGuides.Guide>) : GuideList()
}
