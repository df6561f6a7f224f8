/*
 * Posts form-encoded requests to the launcher services API and reads back XML answers. call sends
 * the fields to host plus SERVICES plus the method name and returns status and body unchecked.
 * result wraps call, parses the body with parse, and turns HTTP errors, unparsable bodies and a
 * Status other than 1 into RosException. first, all, text and children then read elements from the
 * returned root, and nothing is kept between calls.
 */
package com.taldevik.launcher.stores.rockstar

import com.taldevik.launcher.stores.StoreHosts
import java.io.ByteArrayInputStream
import java.io.ByteArrayOutputStream
import java.net.HttpURLConnection
import java.net.URL
import java.net.URLEncoder
import javax.xml.XMLConstants
import javax.xml.parsers.DocumentBuilderFactory
import org.w3c.dom.Element

/**
 * Transport and XML helpers for the Rockstar Games Launcher services API.
 */
object RockstarRos {
    const val HOST = "https://rgl-prod.ros.rockstargames.com"

    const val PUBLIC_HOST = "https://prod.ros.rockstargames.com"

    const val SERVICES = "/launcher/11/launcherservices/"

    /**
     * Answer size cap of 32 × 1024 × 1024 = 33,554,432 bytes, checked after each chunk, so at most
     * one 64 KiB chunk is read past it.
     */
    private const val MAX_BYTES = 32 * 1024 * 1024

    /**
     * Only result fills code, taking it from the answer's Error element. status carries the HTTP
     * status of the answer.
     */
    class RosException(
        message: String,
        val code: String = "",
        val status: Int = 0
    ) : Exception(message)

    /**
     * Only values are URL-encoded and keys go out as given, so ("a", "b c") becomes a=b+c.
     */
    fun form(fields: List<Pair<String, String>>): String =
        fields.joinToString("&") { (k, v) ->
            "$k=${URLEncoder.encode(v, "UTF-8")}"
        }

    class Reply(val status: Int, val body: String)

    fun call(
        method: String,
        fields: List<Pair<String, String>>,
        host: String = HOST,
        headers: Map<String, String> = emptyMap()
    ): Reply {
        val connection = (URL(StoreHosts.url(host + SERVICES + method)).openConnection() as HttpURLConnection)
        connection.requestMethod = "POST"
        connection.connectTimeout = 20_000
        connection.readTimeout = 60_000
        /**
         * A 3xx answer is returned as it is rather than followed, so result reports it as an HTTP
         * error.
         */
        connection.instanceFollowRedirects = false
        connection.doOutput = true
        connection.setRequestProperty(
            "Content-Type",
            "application/x-www-form-urlencoded; charset=utf-8"
        )
        connection.setRequestProperty(
            "User-Agent",
            "Mozilla/5.0 (Windows NT 10.0; Win64; x64) " +
                "AppleWebKit/537.36 (KHTML, like Gecko) Chrome/122.0.0.0 Safari/537.36"
        )
        /**
         * These are applied after the defaults, so a caller header with the same name replaces
         * Content-Type or User-Agent.
         */
        headers.forEach { (key, value) -> connection.setRequestProperty(key, value) }
        try {
            connection.outputStream.use { out ->
                out.write(form(fields).toByteArray(Charsets.UTF_8))
            }
            val status = connection.responseCode
            // Reading responseCode sends the request. Non-2xx bodies come from errorStream, which
            // may be null and then yields an empty body.
            val raw = (if (status in 200..299) connection.inputStream else connection.errorStream)
                ?.use { stream ->
                    val buffer = ByteArrayOutputStream()
                    val chunk = ByteArray(64 * 1024)
                    while (true) {
                        val read = stream.read(chunk)
                        if (read < 0) break
                        buffer.write(chunk, 0, read)
                        if (buffer.size() > MAX_BYTES) {
                            throw RosException("$method: answer too large", status = status)
                        }
                    }
                    buffer.toByteArray()
                } ?: ByteArray(0)
            return Reply(status, String(raw))
        } finally {
            connection.disconnect()
        }
    }

    /**
     * The HTTP status, XML parse and Status-element checks run in that order, so the first failure
     * decides the exception.
     */
    fun result(
        method: String,
        fields: List<Pair<String, String>>,
        host: String = HOST,
        headers: Map<String, String> = emptyMap()
    ): Element {
        val reply = call(method, fields, host, headers)
        if (reply.status !in 200..299) {
            throw RosException("$method: HTTP ${reply.status}", status = reply.status)
        }
        // Any parse failure, including the DOCTYPE rejection, becomes an invalid-response
        // RosException.
        val root = runCatching { parse(reply.body) }.getOrNull()
            ?: throw RosException(
                "$method: HTTP ${reply.status} invalid response",
                status = reply.status
            )
        // A missing Status element gives null, which also counts as failure.
        if (text(root, "Status") != "1") {
            val error = first(root, "Error")
            // Code X with CodeEx Y gives X/Y, and a single one gives just that value. With
            // neither, code is empty and the message shows the HTTP status.
            val code = listOfNotNull(
                error?.getAttribute("Code")?.takeIf { it.isNotEmpty() },
                error?.getAttribute("CodeEx")?.takeIf { it.isNotEmpty() }
            ).joinToString("/")
            throw RosException(
                "$method: ${code.ifEmpty { "HTTP ${reply.status}" }}",
                code,
                reply.status
            )
        }
        return root
    }

    fun parse(xml: String): Element {
        // Text containing any DOCTYPE is refused before parsing, so no document type or entity
        // declarations reach the parser.
        require(!xml.contains("<!DOCTYPE", ignoreCase = true)) {
            "XML document types are not supported"
        }
        val factory = DocumentBuilderFactory.newInstance()
        factory.isNamespaceAware = false
        // Each feature is set in its own runCatching, so a parser that lacks one still receives
        // the others.
        runCatching {
            factory.setFeature(XMLConstants.FEATURE_SECURE_PROCESSING, true)
        }
        runCatching {
            factory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true)
        }
        runCatching {
            factory.setFeature("http://xml.org/sax/features/external-general-entities", false)
        }
        runCatching {
            factory.setFeature("http://xml.org/sax/features/external-parameter-entities", false)
        }
        runCatching {
            factory.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false)
        }
        factory.isExpandEntityReferences = false
        return factory.newDocumentBuilder()
            .parse(ByteArrayInputStream(xml.toByteArray(Charsets.UTF_8)))
            .documentElement
    }

    /**
     * Searches the whole subtree in document order, not only direct children, and returns null
     * when nothing matches.
     */
    fun first(root: Element, tag: String): Element? =
        root.getElementsByTagName(tag).let { list ->
            if (list.length > 0) list.item(0) as Element else null
        }

    fun all(root: Element, tag: String): List<Element> {
        val list = root.getElementsByTagName(tag)
        return (0 until list.length).map { list.item(it) as Element }
    }

    fun text(root: Element, tag: String): String? =
        first(root, tag)?.textContent?.trim()

    /**
     * Unlike first and all, looks only at direct children, so nested elements with the same tag
     * are skipped.
     */
    fun children(parent: Element, tag: String): List<Element> {
        val childNodes = mutableListOf<Element>()
        var child = parent.firstChild
        while (child != null) {
            if (child is Element && child.tagName == tag) childNodes.add(child)
            child = child.nextSibling
        }
        return childNodes
    }
}
