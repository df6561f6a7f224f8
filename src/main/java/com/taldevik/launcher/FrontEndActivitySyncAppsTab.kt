package com.taldevik.launcher

import com.taldevik.launcher.ui.NavTabs

/**
 * Refreshes only when the tab shows and no apps are loaded yet. The apps tab is shown or hidden
 * with the home-app selection.
 */
internal fun FrontEndActivity.syncAppsTab(appsTabShown: Boolean) {
    NavTabs.syncHomeApps(this, appsTabShown)
    if (appsTabShown && androidApps.isEmpty()) {
        refreshAndroidApps()
    }
}
