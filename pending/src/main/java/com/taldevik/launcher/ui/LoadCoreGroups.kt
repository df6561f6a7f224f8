/*
 * Returns the list from coreGroups() unchanged, under the name loadCoreGroups.
 */
package com.taldevik.launcher.ui

internal fun loadCoreGroups(): List<CoreGroup> = coreGroups()
