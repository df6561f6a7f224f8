/*
 * Pairs one physical key with the input action it drives.
 */
package com.taldevik.launcher.input

data class PhysicalInputBinding(val key: PhysicalInputKey, val action: InputAction)
