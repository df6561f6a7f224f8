package com.taldevik.launcher.storage

/** Kinds of regenerable system cache. **/
enum class SystemCache { TEMP, PACKAGES, STEAM_WEB, STEAM_CORRUPT }
