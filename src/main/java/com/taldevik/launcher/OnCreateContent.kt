/*
 * Composes the given activity's Guide as this function's whole content.
 */
package com.taldevik.launcher

import androidx.compose.runtime.Composable

@Composable
fun OnCreateContent(activity: PairingGuideActivity) {
    activity.Guide()
}
