/*
 * Holds the arguments of the generic settingsWidgets21 call except the composer and the force
 * value, and makes that call with them when invoked with those two. The single type parameter
 * keeps the items, current and onChange in agreement on one element type.
 */
package com.taldevik.launcher.ui

/**
 * current is nullable while items is not, so a null current reaches settingsWidgets21 as is.
 * Nothing here checks that current appears in items.
 */
internal class SettingsWidgetsLambda21<T>(
    private val `$host`: com.taldevik.launcher.ui.MenuHost,
    private val `$title`: String?,
    private val `$subtitle`: String?,
    private val `$description`: String,
    private val `$items`: List<T>,
    private val `$current`: T?,
    private val `$enabled`: Boolean,
    private val `$label`: String,
    private val `$modifier`: androidx.compose.ui.Modifier?,
    private val `$maxOpenEntries`: Int?,
    private val `$optionsScrollable`: Boolean,
    private val `$requestTrailingFocus`: Boolean,
    private val `$onChange`: (T) -> Unit,
    private val `$$changed`: Int,
    private val `$$changed1`: Int,
    private val `$defaultFlags`: Int,
) : Function2<androidx.compose.runtime.Composer?, Int?, kotlin.Unit?> {
  override operator fun invoke(p1: androidx.compose.runtime.Composer?, p2: Int?): kotlin.Unit? {
    // Forwards each stored field by name, with p1 as the composer and p2 as the force value. The
    // nullable title, subtitle, modifier and maxOpenEntries are passed through as stored, null
    // included.
    return settingsWidgets21(
      host = `$host`,
      title = `$title`,
      subtitle = `$subtitle`,
      description = `$description`,
      items = `$items`,
      current = `$current`,
      enabled = `$enabled`,
      label = `$label`,
      modifier = `$modifier`,
      maxOpenEntries = `$maxOpenEntries`,
      optionsScrollable = `$optionsScrollable`,
      requestTrailingFocus = `$requestTrailingFocus`,
      onChange = `$onChange`,
      `$changed` = `$$changed`,
      `$changed1` = `$$changed1`,
      `$default` = `$defaultFlags`,
      `$composer` = p1,
      `$force` = p2,
    )
  }
}
