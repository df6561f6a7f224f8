/*
 * Three delivery outcomes, each carrying an integer code from 0 to 2.
 */
package com.taldevik.launcher.input

enum class TextDelivery(val result: Int) { NOT_DELIVERED(0), DELIVERED(1), UNRESOLVED(2) }
