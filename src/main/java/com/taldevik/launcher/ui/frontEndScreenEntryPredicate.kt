/*
 * Returns its argument unchanged; nothing in the body suspends even though the function is
 * declared suspend.
 */
package com.taldevik.launcher.ui

suspend fun frontEndScreenEntryPredicate(value: Boolean): Boolean {
  return value
}
