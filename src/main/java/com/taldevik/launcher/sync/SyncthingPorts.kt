/*
 * Holds the sync and discovery port pair that SyncthingPortPicker chooses.
 */
package com.taldevik.launcher.sync

data class SyncthingPorts(val sync: Int, val discovery: Int)
