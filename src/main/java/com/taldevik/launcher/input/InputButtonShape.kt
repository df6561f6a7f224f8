/*
 * Lists the outline shapes an on-screen input button can use.
 */
package com.taldevik.launcher.input

enum class InputButtonShape { ROUNDED, PILL, CIRCLE, RECTANGLE }
