/*
 * Delegates to HwmonComponent.readRpm for the given path and returns its value.
 */
package com.taldevik.launcher.ui

import com.taldevik.launcher.session.HwmonComponent

internal fun readRpm(path: String): Long = HwmonComponent.readRpm(path)
