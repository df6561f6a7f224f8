/*
 * Holds the arguments of the generic settingsWidgets8 call except the composer and the force
 * value, and makes that call when invoked with those two. The result is whatever settingsWidgets8
 * returns.
 */
package com.taldevik.launcher.ui

/**
 * selected may be null and is not checked against items. onSelect takes the same T as items.
 */
internal class SettingsWidgetsLambda8<T>(
    private val `$host`: com.taldevik.launcher.ui.MenuHost,
    private val `$title`: String?,
    private val `$subtitle`: String?,
    private val `$items`: List<T>,
    private val `$selected`: T?,
    private val `$enabled`: Boolean,
    private val `$label`: String,
    private val `$modifier`: androidx.compose.ui.Modifier?,
    private val `$onSelect`: (T) -> Unit,
    private val `$$changed`: Int,
    private val `$$changed1`: Int,
) : Function2<androidx.compose.runtime.Composer?, Int?, kotlin.Unit?> {
  override operator fun invoke(p1: androidx.compose.runtime.Composer?, p2: Int?): kotlin.Unit? {
    // Every field is passed by name. p1 becomes the composer and p2 the force value.
    return settingsWidgets8(
      host = `$host`,
      title = `$title`,
      subtitle = `$subtitle`,
      items = `$items`,
      selected = `$selected`,
      enabled = `$enabled`,
      label = `$label`,
      modifier = `$modifier`,
      onSelect = `$onSelect`,
      `$changed` = `$$changed`,
      `$changed1` = `$$changed1`,
      `$composer` = p1,
      `$force` = p2,
    )
  }
}
