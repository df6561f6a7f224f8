package com.taldevik.launcher.stores.epic

import kotlin.jvm.JvmStatic
import org.json.JSONObject

/**
 * Thin wrappers around the native Epic catalog/manifest calls.
 */
object EpicApiClient {

    /**
     * The build info JSON of [appName] in the given catalog item, or null when the call fails or
     * returns no info.
     */
    @JvmStatic
    fun getManifestApiJson(
        token: String, namespace: String, catalogItemId: String, appName: String,
    ): String? {
        val request = JSONObject()
            .put("accessToken", token)
            .put("namespace", namespace)
            .put("catalogItemId", catalogItemId)
            .put("appName", appName)
        // A reply without an "info" object gives null; otherwise the object is returned
        // re-serialized as a string.
        return EpicNative.call("build.info", request)?.optJSONObject("info")?.toString()
    }

    /**
     * Reads a catalog item's custom attribute, or null when it isn't set.
     */
    @JvmStatic
    fun getCustomAttribute(
        token: String, namespace: String, catalogItemId: String, name: String,
    ): String? {
        val request = JSONObject()
            .put("accessToken", token)
            .put("namespace", namespace)
            .put("catalogItemId", catalogItemId)
            .put("name", name)
        val reply = EpicNative.call("catalog.attribute", request) ?: return null
        // Null means unset: flagged unknown or no value key. A present empty value still returns
        // as an empty string, not null.
        if (reply.optBoolean("unknown", false) || !reply.has("value")) return null
        return reply.optString("value", "")
    }

    /**
     * A catalog item's details, or null when the call fails.
     */
    internal fun catalogDetails(token: String, namespace: String, catalogItemId: String): JSONObject? {
        val request = JSONObject()
            .put("accessToken", token)
            .put("namespace", namespace)
            .put("catalogItemId", catalogItemId)
        return EpicNative.call("catalog.details", request)?.optJSONObject("details")
    }

    /**
     * An exchange code minted from the access token, or null when the call fails or returns none.
     */
    internal fun exchangeCode(token: String): String? {
        val request = JSONObject().put("accessToken", token)
        // An empty or missing code is folded into null, so callers check null only.
        return EpicNative.call("auth.exchange", request)?.optString("code", "")?.ifEmpty { null }
    }
}
