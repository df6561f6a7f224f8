package com.taldevik.launcher.stores.download

/** Where a queued install stands. */
enum class DownloadState { QUEUED, RUNNING, PAUSED, FAILED }
