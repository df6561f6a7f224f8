/*
 * Reads the game manifest in a package folder and derives launch details from it.
 * MicrosoftGame.config takes precedence over AppxManifest.xml, and a pull parser collects
 * identity, store, dependency, related-product, executable, entry-point and runtime-behavior data
 * into Info. Each public helper calls read again. The helpers backCompat and needsAppModel turn
 * any failure into false. executable lets failures propagate, resolves the listed paths
 * case-insensitively inside the folder, and prefers a target named in a LaunchArguments.txt
 * forwarder.
 */
package com.taldevik.launcher.stores.xbox

import android.util.Xml
import java.io.File
import java.io.IOException
import org.xmlpull.v1.XmlPullParser

object XboxManifest {
    private const val APPX_MANIFEST = "AppxManifest.xml"
    private const val GAME_CONFIG = "MicrosoftGame.config"
    private const val APP_MODEL = "windowsApp"
    private const val FULL_TRUST = "Windows.FullTrustApplication"
    /**
     * Runtime behaviors, compared case-insensitively, for which needsAppModel answers false
     * regardless of the entry point.
     */
    private val directBehaviors = setOf("packagedClassicApp", "")

    /**
     * Fields the manifest lacks are empty strings, and lists keep their manifest order.
     */
    data class Info(
        val storeId: String,
        val name: String,
        val publisher: String,
        val version: String,
        val dependency: String,
        val related: List<String>,
        val executables: List<String>,
        val entryPoint: String,
        val runtimeBehavior: String = ""
    )

    /**
     * Only direct children are examined, and names match case-insensitively. MicrosoftGame.config
     * and microsoftgame.config together count as two files and fail the single-file rule.
     */
    fun read(folder: File): Info {
        val files = folder.listFiles().orEmpty()
        val game = files.filter { it.name.equals(GAME_CONFIG, true) && it.isFile }
        val manifests = files.filter { it.name.equals(APPX_MANIFEST, true) && it.isFile }
        val source = if (game.isNotEmpty()) game else manifests
        require(source.size == 1) { "Missing or ambiguous game manifest." }
        val xml = source.single()
        // The expected root element depends on which file won, and the file is capped at 1,048,576
        // bytes.
        val root = if (game.isNotEmpty()) "Game" else "Package"
        require(xml.length() <= 1024 * 1024)

        val parser = Xml.newPullParser()
        parser.setFeature("", false)
        var foundRoot = false
        // Every occurrence is collected so duplicates can be rejected after parsing instead of
        // silently overwriting one another.
        val identities = mutableListOf<List<String>>()
        val storeIds = mutableListOf<String>()
        val dependencies = mutableListOf<String>()
        val related = mutableListOf<String>()
        val executables = mutableListOf<String>()
        val entryPoints = mutableListOf<String>()
        val runtimeBehaviors = mutableListOf<String>()
        xml.inputStream().use { input ->
            parser.setInput(input, null)
            var tokens = 0
            while (true) {
                val token = parser.nextToken()
                if (token == XmlPullParser.END_DOCUMENT) break
                // A document type declaration is refused as soon as it is seen, before any of its
                // entities could be used.
                if (token == XmlPullParser.DOCDECL) error("Xbox game manifests cannot contain a DTD.")
                if (token != XmlPullParser.START_TAG) continue
                // Only start tags are counted, so the limits are 10,000 elements and a nesting
                // depth of 64, where the root is depth 1.
                require(++tokens <= 10_000 && parser.depth <= 64) { "Xbox game manifest is too complex." }
                if (parser.depth == 1) {
                    require(!foundRoot && parser.name == root)
                    foundRoot = true
                }
                when (parser.name) {
                    "Identity" -> {
                        // The order is Name, Publisher, Version, which is read back by index when
                        // Info is built.
                        identities.add(
                            listOf(
                                parser.getAttributeValue(null, "Name").orEmpty(),
                                parser.getAttributeValue(null, "Publisher").orEmpty(),
                                parser.getAttributeValue(null, "Version").orEmpty()
                            )
                        )
                    }
                    "StoreId" -> {
                        // nextText leaves the parser on the matching end tag, and it throws if the
                        // element has child elements.
                        storeIds += parser.nextText().trim()
                    }
                    "MainPackageDependency" -> {
                        dependencies += parser.getAttributeValue(null, "Name").orEmpty()
                    }
                    "RelatedProduct" -> {
                        related += parser.nextText().trim()
                    }
                    "Application" -> {
                        val entry = parser.getAttributeValue(null, "EntryPoint").orEmpty()
                        if (entry.isNotEmpty()) entryPoints += entry
                        // Uses the local-name lookup, so a prefixed RuntimeBehavior attribute is
                        // still found.
                        val behavior = parser.readLocalAttribute("RuntimeBehavior")
                        if (behavior.isNotEmpty()) runtimeBehaviors += behavior
                    }
                }
                // Application elements reach here as well as the entry-point branch. When Name is
                // empty, their Executable attribute is used instead.
                if (parser.name == "Executable" || parser.name == "Application") {
                    var path = parser.getAttributeValue(null, "Name").orEmpty()
                    if (path.isEmpty()) path = parser.getAttributeValue(null, "Executable").orEmpty()
                    path = path.replace('\\', '/')
                    val target = parser.getAttributeValue(null, "TargetDeviceFamily").orEmpty()
                    val hidden = parser.getAttributeValue(null, "IsDevOnly").orEmpty()
                    // Paths are neither deduplicated nor reordered, and executable tries them in
                    // this order.
                    if (path.endsWith("", true) &&
                        target in listOf("", "", "Windows.Desktop") &&
                        !hidden.equals("true", true)) executables += path
                }
            }
        }
        // Each of these may be absent, which gives an empty field, but two StoreId elements, for
        // example, make the size 2 and throw.
        require(foundRoot && identities.size <= 1 && storeIds.size <= 1 && dependencies.size <= 1) {
            "Invalid Xbox game manifest."
        }
        val distinctRelated = related.distinct()
        require(distinctRelated.size <= 128 && distinctRelated.all { it.matches(Regex("")) })
        // Repeated identical values collapse, while two differing entry points or behaviors are
        // rejected.
        val distinctEntryPoints = entryPoints.distinct()
        val distinctBehaviors = runtimeBehaviors.distinct()
        require(distinctEntryPoints.size <= 1 && distinctBehaviors.size <= 1) { "Invalid Xbox game manifest." }
        val identity = identities.singleOrNull()
        return Info(
            storeIds.singleOrNull().orEmpty(), identity?.get(0).orEmpty(), identity?.get(1).orEmpty(),
            identity?.get(2).orEmpty(), dependencies.singleOrNull().orEmpty(), distinctRelated, executables,
            distinctEntryPoints.singleOrNull().orEmpty(), distinctBehaviors.singleOrNull().orEmpty()
        )
    }

    // Matches an attribute by its local name, ignoring any namespace prefix.
    private fun XmlPullParser.readLocalAttribute(name: String): String =
        (0 until attributeCount).firstOrNull {
            // A name without a colon is compared whole, and the first matching attribute wins.
            getAttributeName(it).substringAfterLast(':') == name
        }?.let { getAttributeValue(it) }.orEmpty()

    /**
     * Each segment must match exactly one entry case-insensitively, so a missing or ambiguous name
     * returns null. The canonical-path check then throws if links lead outside the folder. A
     * directory result also gives null.
     */
    private fun resolveExecutable(folder: File, relative: String): File? {
        require(!relative.startsWith("/") && !relative.contains(":"))
        val parts = relative.split(*charArrayOf())
        require(parts.all { it != ".." && it.isNotEmpty() })
        var current: File? = folder
        parts.forEach { part ->
            current = current?.listFiles().orEmpty().filter { it.name.equals(part, true) }.singleOrNull()
        }
        val found = current ?: return null
        require(found.canonicalPath.startsWith("${folder.canonicalPath}${File.separator}"))
        return found.takeIf { it.isFile }
    }

    fun backCompat(folder: File): Boolean =
        runCatching { read(folder).name.startsWith("Xbox360BackwardCompatibil", true) }
            .getOrDefault(false)

    /**
     * The checks run in order. An explicit windowsApp is true, packagedClassicApp is false even
     * with an entry point, and otherwise any entry point other than Windows.FullTrustApplication
     * is true.
     */
    fun needsAppModel(folder: File): Boolean {
        val info = runCatching { read(folder) }.getOrNull() ?: return false
        return when {
            info.runtimeBehavior.equals(APP_MODEL, true) -> true
            directBehaviors.any { it.equals(info.runtimeBehavior, true) } -> false
            else -> info.entryPoint.isNotEmpty() && !info.entryPoint.equals(FULL_TRUST, true)
        }
    }

    /**
     * The first listed path that resolves wins, and a forwarded target takes priority over it. A
     * bad path makes resolveExecutable throw and stops the loop. When paths are listed but none
     * resolve, require fails. With no paths at all, error fires.
     */
    fun executable(folder: File): String {
        val info = read(folder)
        info.executables.forEach { relative ->
            resolveExecutable(folder, relative)?.let { resolved ->
                return forwarded(folder, resolved) ?: resolved.relativeTo(folder).invariantSeparatorsPath
            }
        }
        require(info.executables.isEmpty()) { "Missing or ambiguous Xbox launch path." }
        error("The Xbox package has no supported PC launch executable.")
    }

    // Follows a launcher's LaunchArguments.txt to the executable it forwards to, if any.
    private fun forwarded(folder: File, launcher: File): String? = try {
        // Game.exe, for example, is paired with GameLaunchArguments.txt in the same directory, and
        // that file is capped at 65,536 bytes.
        val forwarder = File(
            launcher.parentFile,
            "${launcher.nameWithoutExtension}LaunchArguments.txt"
        )
        if (!forwarder.isFile || forwarder.length() > 64 * 1024) return null
        val target = forwarder.readLines().firstNotNullOfOrNull { line ->
            line.trim().takeIf { it.startsWith("", true) }?.substring(4)?.trim()
        }?.takeIf { it.isNotEmpty() && ':' !in it } ?: return null
        var current = launcher.parentFile.canonicalFile
        val root = folder.canonicalFile
        // The walk starts at the launcher's directory, and ".." may climb freely. Only the final
        // containment check decides whether the target is accepted.
        for (part in target.split(*charArrayOf()).filter { it.isNotEmpty() && it != "." }) {
            if (part == "..") {
                val parent = current.parentFile ?: return null
                current = parent
            } else {
                current = current.listFiles().orEmpty().filter { it.name.equals(part, true) }.singleOrNull()
                    ?: return null
            }
        }
        // Canonicalizing again resolves links before the target must be a file strictly below the
        // folder. An IOException from the file system yields null.
        current = current.canonicalFile
        val inside = current.path.startsWith("${root.path}${File.separator}")
        if (!current.isFile || !inside || !current.extension.equals("", true)) return null
        // Uses the same forward-slash relative form as the non-forwarded result in executable.
        current.relativeTo(root).invariantSeparatorsPath
    } catch (e: IOException) {
        null
    }
}
