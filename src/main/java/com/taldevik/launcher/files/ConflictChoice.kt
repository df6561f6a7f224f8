package com.taldevik.launcher.files

/** How a paste resolves a name that already exists at the destination. */
enum class ConflictChoice { ASK, OVERWRITE, MERGE, KEEP_BOTH, SKIP }
