/*
 * Composes the mapping sub-page by delegating entirely to MappingHost.
 */
package com.taldevik.launcher

import androidx.compose.runtime.Composable

@Composable
internal fun FrontEndActivity.MappingSubPage() {
    MappingHost()
}
