/*
 * Forwards a pin request to GuideLibrary.pin; a null File means the pin failed.
 */
package com.taldevik.launcher.ui

import android.content.Context

import com.taldevik.launcher.session.GuideLibrary

import java.io.File

internal fun guidesPanelPin(
    context: Context,
    game: String,
    image: String,
    cookies: String?,
): File? = GuideLibrary.pin(context, game, image, cookies)
