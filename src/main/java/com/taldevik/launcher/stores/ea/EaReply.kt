package com.taldevik.launcher.stores.ea

/**
 * One HTTP response, with its body already read.
 */
class EaReply(
    val status: Int,
    val body: ByteArray,
    val headers: Map<String, List<String>>,
) {
    /** Whether the status is in the 2xx range. */
    val ok: Boolean get() = status in 200..299

    val text: String get() = String(body, Charsets.UTF_8)

    fun header(name: String): String? = headers.entries.firstOrNull { it.key.equals(name, ignoreCase = true) }?.value?.firstOrNull()
}
