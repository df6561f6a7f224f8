package com.taldevik.launcher.ui

/**
 * True while the agent pet must not be shown.
 */
interface AgentPetHost { val petBlocked: Boolean }
