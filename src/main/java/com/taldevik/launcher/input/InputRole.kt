/*
 * Names the three roles under which profiles and channels keep bindings.
 */
package com.taldevik.launcher.input

enum class InputRole { PHYSICAL, PRIMARY, SECONDARY }
