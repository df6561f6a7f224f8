package com.taldevik.launcher.ui

/** Per-item lambda that returns null for every item; the default content type
 *  of [FolderSheet]'s grid items. */
internal val FolderItemsNoKey = { _: Any? -> null }
