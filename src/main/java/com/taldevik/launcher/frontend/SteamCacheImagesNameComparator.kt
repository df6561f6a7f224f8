package com.taldevik.launcher.frontend

import java.io.File

/** Case-sensitive ordering of files by name. */
internal val SteamCacheImagesNameComparator =
    compareBy<File> { it.name }
