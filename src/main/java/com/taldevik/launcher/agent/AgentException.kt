package com.taldevik.launcher.agent

/** A failed agent command, with the error [code] the caller receives (e.g. "INVALID_REQUEST"). */
class AgentException(val code: String, message: String) : Exception(message)
