package com.taldevik.launcher

/**
 * Refreshes only when the tab shows and no apps are loaded yet.
 */
internal fun FrontEndActivity.invoke4_2_1(appsTabShown: Boolean) {
    if (appsTabShown && androidApps.isEmpty()) {
        refreshAndroidApps()
    }
}
