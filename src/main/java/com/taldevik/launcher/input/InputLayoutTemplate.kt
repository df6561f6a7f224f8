/*
 * Plain enum naming four layout templates, with no behaviour attached.
 */
package com.taldevik.launcher.input

enum class InputLayoutTemplate { CUSTOM, OVERLAY, DECK, TRACKPAD }
