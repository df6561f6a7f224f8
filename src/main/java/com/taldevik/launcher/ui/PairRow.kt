package com.taldevik.launcher.ui

/**
 * One pads row: a version to choose and install. `active`: that version is the active one.
 * `update`: the newer version this installed build would take, if any.
 */
class PairRow(
  val key: String,
  val name: String,
  val version: String,
  val detail: String,
  val recommended: Boolean,
  val suits: Boolean,
  val complete: Boolean,
  val installed: Boolean,
  val active: Boolean,
  val update: String? = null,
)
