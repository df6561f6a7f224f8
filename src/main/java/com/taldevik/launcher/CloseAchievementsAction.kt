/*
 * Wraps this activity's closeAchievements as a bound no-argument callback.
 */
package com.taldevik.launcher

fun SessionActivity.closeAchievementsAction(): () -> Unit = ::closeAchievements
