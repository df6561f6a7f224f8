/*
 * Holds the arguments of the generic settingsWidgets45 call except the composer and the force
 * value, then makes that call when invoked with those two. Unlike the variants with a
 * default-flags field, only two integer flags are carried.
 */
package com.taldevik.launcher.ui

/**
 * selection is a Set<T>, so duplicates are already collapsed. Nothing here checks that its members
 * appear in items.
 */
internal class SettingsWidgetsLambda45<T>(
    private val `$host`: com.taldevik.launcher.ui.MenuHost,
    private val `$title`: String?,
    private val `$subtitle`: String?,
    private val `$description`: String,
    private val `$items`: List<T>,
    private val `$selection`: Set<T>,
    private val `$enabled`: Boolean,
    private val `$label`: String,
    private val `$checked`: Boolean,
    private val `$content`: (androidx.compose.foundation.layout.ColumnScope.(androidx.compose.ui.focus.FocusRequester) -> Unit)?,
    private val `$$changed`: Int,
    private val `$$changed1`: Int,
) : Function2<androidx.compose.runtime.Composer?, Int?, kotlin.Unit?> {
  override operator fun invoke(p1: androidx.compose.runtime.Composer?, p2: Int?): kotlin.Unit? {
    // A null content is passed through as null. p1 becomes the composer and p2 the force value.
    return settingsWidgets45(
      host = `$host`,
      title = `$title`,
      subtitle = `$subtitle`,
      description = `$description`,
      items = `$items`,
      selection = `$selection`,
      enabled = `$enabled`,
      label = `$label`,
      checked = `$checked`,
      content = `$content`,
      `$changed` = `$$changed`,
      `$changed1` = `$$changed1`,
      `$composer` = p1,
      `$force` = p2,
    )
  }
}
