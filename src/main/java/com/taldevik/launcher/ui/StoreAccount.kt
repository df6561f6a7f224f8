/*
 * Enumerates the four account states: signed in, signed out, expired and needs key.
 */
package com.taldevik.launcher.ui

enum class StoreAccount { SIGNED_IN, SIGNED_OUT, EXPIRED, NEEDS_KEY }
