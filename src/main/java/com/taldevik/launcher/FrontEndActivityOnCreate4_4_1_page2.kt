package com.taldevik.launcher

import androidx.compose.runtime.Composable

/**
 * Page content that shows only ComponentsHost and takes no parameters at all.
 */
@Composable
internal fun FrontEndActivity.invoke4_4_1_page2() {
    ComponentsHost()
}
