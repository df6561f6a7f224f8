/*
 * Holds one component version, its byte size and whether it is in use.
 */
package com.taldevik.launcher.storage

class ComponentUsage(
    val comp: String,
    val version: String,
    val bytes: Long,
    val inUse: Boolean,
    val packageFile: String? = null,
    val protonId: String? = null,
    val protonName: String? = null,
)
