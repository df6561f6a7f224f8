package com.taldevik.launcher.session

/** A cookie for [host], with [header] as its value for a Cookie header. */
data class WebCookie(val host: String, val header: String)
