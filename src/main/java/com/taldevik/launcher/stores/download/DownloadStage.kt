package com.taldevik.launcher.stores.download

/** The step an install is at: reading what to fetch, fetching, writing it in place, checking it. */
enum class DownloadStage { MANIFEST, DOWNLOAD, INSTALL, VERIFY }
