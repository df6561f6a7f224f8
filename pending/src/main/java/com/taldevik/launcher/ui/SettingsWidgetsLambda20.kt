/*
 * Holds every argument of settingsWidgets20 except the composer and the force value, so that call
 * can be made later as a two-argument function of just those two. Nothing is computed here: the
 * result is whatever settingsWidgets20 returns.
 */
package com.taldevik.launcher.ui

internal class SettingsWidgetsLambda20(
    private val `$host`: com.taldevik.launcher.ui.MenuHost,
    private val `$title`: String,
    private val `$onClick`: () -> Unit,
    private val `$subtitle`: String,
    private val `$description`: String,
    private val `$content`: @androidx.compose.runtime.Composable () -> Unit,
    private val `$scrollState`: androidx.compose.foundation.ScrollState?,
    private val `$enabled`: Boolean,
    private val `$checked`: Boolean,
    private val `$expanded`: Boolean,
    private val `$trailing`: (@androidx.compose.runtime.Composable () -> Unit)?,
    private val `$modifier`: androidx.compose.ui.Modifier?,
    private val `$leading`: (@androidx.compose.runtime.Composable androidx.compose.foundation.layout.RowScope.() -> Unit)?,
    private val `$$changed`: Int,
    private val `$$changed1`: Int,
    private val `$defaultFlags`: Int,
) : Function2<androidx.compose.runtime.Composer?, Int?, kotlin.Unit?> {
  /**
   * p1 goes in as the composer and p2 as the force value, with neither checked, so a null composer
   * or force value reaches settingsWidgets20 unchanged.
   */
  override operator fun invoke(p1: androidx.compose.runtime.Composer?, p2: Int?): kotlin.Unit? {
    // Each stored field maps by name to one parameter. The nullable scrollState, trailing,
    // modifier and leading values pass through as stored, null included. The three integer flags
    // are passed through untouched, so every call reuses the values fixed at construction.
    return settingsWidgets20(
      host = `$host`,
      title = `$title`,
      onClick = `$onClick`,
      subtitle = `$subtitle`,
      description = `$description`,
      content = `$content`,
      scrollState = `$scrollState`,
      enabled = `$enabled`,
      checked = `$checked`,
      expanded = `$expanded`,
      trailing = `$trailing`,
      modifier = `$modifier`,
      leading = `$leading`,
      `$changed` = `$$changed`,
      `$changed1` = `$$changed1`,
      `$default` = `$defaultFlags`,
      `$composer` = p1,
      `$force` = p2,
    )
  }
}
