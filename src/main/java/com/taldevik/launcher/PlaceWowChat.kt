/*
 * Top-level function that hands the chat placement to the activity's placeWowChat.
 */
package com.taldevik.launcher

fun placeWowChat(activity: SessionActivity) = activity.placeWowChat()
