/*
 * Models a lookup as pending, found nothing, or found a value.
 */
package com.taldevik.launcher.stores

/**
 * Covariant out T lets the Nothing-typed Pending and None fit any Lookup.
 */
sealed interface Lookup<out T> {

    object Pending : Lookup<Nothing>

    object None : Lookup<Nothing>

    data class Found<T>(val value: T) : Lookup<T>
}
