/*
 * Immutable holder of four values, each defaulting to empty text or false.
 */
package com.taldevik.launcher.ui

/**
 * As a plain class, not a data class, two instances compare by identity rather than by field
 * values.
 */
class DriverSlot(
    val name: String = "",
    val source: String = "",
    val pending: Boolean = false,
    val status: String = "",
)
