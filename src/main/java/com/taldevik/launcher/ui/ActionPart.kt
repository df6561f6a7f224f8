/*
 * Three-value enum, ALL, LEAD and REST, with no behaviour of its own.
 */
package com.taldevik.launcher.ui

enum class ActionPart { ALL, LEAD, REST, }
