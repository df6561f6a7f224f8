/*
 * Groups the callbacks for each GPU driver action into one value that can be passed around whole.
 * Every callback defaults to a no-op, so callers supply only the ones they handle.
 */
package com.taldevik.launcher.ui

internal class GpuDriversActions(
    val onAuto: (Boolean) -> Unit = {},
    val onPair: (String) -> Unit = {},
    val onPairUpdate: (String) -> Unit = {},
    val onRefresh: () -> Unit = {},
    val onSelectLinux: (String) -> Unit = {},
    val onSelectAndroid: (String) -> Unit = {},
    val onRemoveLinux: (String) -> Unit = {},
    val onRemoveAndroid: (String) -> Unit = {},
    val onDownloadDriver: (String) -> Unit = {},
    val onImportLinux: () -> Unit = {},
    val onImportAndroid: () -> Unit = {},
    val onImportZip: () -> Unit = {},
    val onRestoreBundled: () -> Unit = {},
    val onMode: (String) -> Unit = {},
    val onRestart: () -> Unit = {},
)
