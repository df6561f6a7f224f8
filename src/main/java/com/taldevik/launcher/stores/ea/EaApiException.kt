/*
 * An exception carrying an integer status alongside its message text.
 */
package com.taldevik.launcher.stores.ea

class EaApiException(val status: Int, message: String) : Exception(message)
