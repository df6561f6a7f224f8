package com.taldevik.launcher.agent

/**
 * Selectable answers offered with a piece of reply text.
 */
data class Choices(val text: String, val options: List<String>)
