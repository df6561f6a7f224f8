/*
 * One row listing an id's installed and queued state.
 */
package com.taldevik.launcher.ui

class ProtonRow(
    val id: String,
    val name: String,
    val installed: String?,
    val queued: Boolean,
    val installedAll: List<String> = listOfNotNull(installed),
    val update: String? = null
) { val available get() = installed == null || update != null }
