package com.taldevik.launcher.ui

/** Which agent panel is shown, NONE for none. */
internal enum class AgentPanel { NONE, MODEL, USAGE, HISTORY, PROCESSES, TOOLS }
