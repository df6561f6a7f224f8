/*
 * Wraps this activity's requestPausedFrame as a bound no-argument callback.
 */
package com.taldevik.launcher

fun SessionActivity.requestPausedFrameAction(): () -> Unit = ::requestPausedFrame
