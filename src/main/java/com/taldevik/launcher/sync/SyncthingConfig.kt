/*
 * Reads and rewrites an XML config as a DOM tree. The String overloads parse the text, edit the
 * tree and serialise it back, and the File overloads add reading and an atomic replace around
 * them. Every edit goes through child and children, which look only at direct element children. It
 * also goes through set and setList, which drop all same-named children and insert fresh ones
 * where the last old one stood. Missing gui, options and defaults sections are created at the end
 * of the root, so apply also works on a sparse file.
 */
package com.taldevik.launcher.sync

import java.io.File
import java.io.IOException
import java.io.StringReader
import java.io.StringWriter
import javax.xml.parsers.DocumentBuilderFactory
import javax.xml.transform.OutputKeys
import javax.xml.transform.TransformerFactory
import javax.xml.transform.dom.DOMSource
import javax.xml.transform.stream.StreamResult
import org.w3c.dom.Document
import org.w3c.dom.Element
import org.xml.sax.InputSource

/**
 * Edits Syncthing's config.xml in place: the GUI is moved to a socket path
 * without TLS, listen and discovery ports are pinned, reporting and
 * auto-upgrade are switched off, and folders the caller rejects (and
 * optionally all devices) are paused.
 */
object SyncthingConfig {
    const val GUI_USER = "taldevik"
    private const val RELAYS = "dynamic+https://relays.syncthing.net/endpoint"

    /**
     * Any failure, such as a missing file or malformed XML, becomes null rather than an exception.
     */
    fun apiKey(file: File): String? = runCatching { apiKey(file.readText()) }.getOrNull()

    /**
     * Uses the first gui element under the root and its first apikey child, and yields null if
     * either is absent or the key is blank after trimming.
     */
    internal fun apiKey(xml: String): String? =
        parse(xml).documentElement
            .let { child(it, "gui") }?.let { child(it, "apikey") }
            ?.textContent?.trim()?.takeIf { it.isNotEmpty() }

    /**
     * Applies [apply] to [file] in place, through a sibling temp file renamed
     * over the original.
     */
    fun apply(
        file: File,
        ports: SyncthingPorts,
        guiSocket: File,
        folderRoot: File,
        pauseDevices: Boolean,
        allows: (String) -> Boolean,
    ) {
        // The temp file sits in the same directory as the target, so the rename replaces the file
        // within one directory.
        val temp = File(file.parentFile, "${file.name}.tmp")
        try {
            temp.writeText(apply(file.readText(), ports, guiSocket.path, folderRoot.path, pauseDevices, allows))
            // renameTo reports failure by returning false, so it is turned into an exception here
            // and the caller never assumes the config changed.
            if (!temp.renameTo(file)) throw IOException("could not replace ${file.name}")
        } finally {
            // After a successful rename the temp file no longer exists and this does nothing;
            // after a failure it removes the leftover file.
            temp.delete()
        }
    }

    /**
     * Works purely on strings, so it can be exercised without touching the filesystem.
     */
    internal fun apply(
        xml: String,
        ports: SyncthingPorts,
        guiSocket: String,
        folderRoot: String,
        pauseDevices: Boolean = false,
        allows: (String) -> Boolean,
    ): String {
        val doc = parse(xml)
        val root = doc.documentElement

        val gui = child(root, "gui") ?: doc.createElement("gui").also { root.appendChild(it) }
        gui.setAttribute("tls", "false")
        set(gui, "address", guiSocket)
        set(gui, "unixSocketPermissions", "600")

        val options = child(root, "options") ?: doc.createElement("options").also { root.appendChild(it) }
        setList(options, "listenAddress", listOf("tcp://:${ports.sync}", "quic://:${ports.sync}", RELAYS))
        set(options, "localAnnouncePort", ports.discovery.toString())
        set(options, "urAccepted", "-1")
        set(options, "crashReportingEnabled", "false")
        set(options, "autoUpgradeIntervalH", "0")
        set(options, "startBrowser", "false")

        val defaults = child(root, "defaults") ?: doc.createElement("defaults").also { root.appendChild(it) }
        // Only the first folder under defaults gets the path; any further ones are left as they
        // are.
        val defaultFolder = child(defaults, "folder")
            ?: doc.createElement("folder").also { defaults.appendChild(it) }
        defaultFolder.setAttribute("path", folderRoot)

        // Folders whose path is not allowed are paused rather than removed.
        for (folder in children(root, "folder")) {
            // Only folder elements directly under the root are checked, and pausing replaces any
            // existing paused children of that folder.
            if (!allows(folder.getAttribute("path"))) set(folder, "paused", "true")
        }
        if (pauseDevices) {
            for (device in children(root, "device")) set(device, "paused", "true")
        }
        return write(doc)
    }

    private fun parse(xml: String): Document =
        DocumentBuilderFactory.newInstance().apply {
            // No DTDs, so the file can't pull in external entities.
            runCatching { setFeature("http://apache.org/xml/features/disallow-doctype-decl", true) }
        }.newDocumentBuilder()
            .parse(InputSource(StringReader(xml)))

    private fun write(doc: Document): String {
        val out = StringWriter()
        TransformerFactory.newInstance().newTransformer().apply {
            setOutputProperty(OutputKeys.INDENT, "no")
        }.transform(DOMSource(doc), StreamResult(out))
        return out.toString()
    }

    /**
     * Returns only direct element children with an exact tag match; deeper descendants and text
     * nodes are skipped.
     */
    private fun children(element: Element, name: String): List<Element> =
        (0 until element.childNodes.length)
            .map { element.childNodes.item(it) }
            .filterIsInstance<Element>()
            .filter { it.tagName == name }

    private fun child(element: Element, name: String): Element? = children(element, name).firstOrNull()

    private fun set(element: Element, name: String, value: String) = setList(element, name, listOf(value))

    private fun setList(element: Element, name: String, values: List<String>) {
        // Replace in place: remember where the old entries sat so the cleaned
        // output keeps roughly Syncthing's own element order.
        val existing = children(element, name)
        // The anchor is taken before the removal. It is whatever followed the last old entry, so
        // the new entries take their place in the given order, and they are appended at the end
        // when there were no old entries or the last one was the final child.
        val anchor = existing.lastOrNull()?.nextSibling
        existing.forEach(element::removeChild)
        values.forEach { value ->
            val node = element.ownerDocument.createElement(name).apply { textContent = value }
            if (anchor != null) element.insertBefore(node, anchor) else element.appendChild(node)
        }
    }
}
