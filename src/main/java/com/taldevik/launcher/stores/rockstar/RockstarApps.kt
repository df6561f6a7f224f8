package com.taldevik.launcher.stores.rockstar

import org.json.JSONObject
import org.w3c.dom.Element

/**
 * Walks the `GetAppsAndPackages` result envelope and turns it into our [RockstarApp]/[RockstarPackage]
 * model.
 */
object RockstarApps {

    /**
     * Parse all `<App>` nodes in [root], each with its `<Branches>` builds.
     */
    fun parse(root: Element): List<RockstarApp> = RockstarRos.all(root, "App").map { app ->
        val branchesNode = RockstarRos.first(app, "Branches")
        // An App without `<Branches>` gets an empty branch list. A missing attribute reads as "",
        // so `isDefault` is false and an empty `BuildId` or token makes `hasBuild` false.
        val branches = branchesNode?.let { RockstarRos.children(it, "Branch") }.orEmpty().map { branch ->
            RockstarBranch(
                id = branch.getAttribute("Id"),
                name = branch.getAttribute("Name"),
                buildId = branch.getAttribute("BuildId"),
                isDefault = branch.getAttribute("IsDefault").equals("true", ignoreCase = true),
                accessToken = RockstarRos.text(branch, "AccessToken") ?: "",
            )
        }
        // The name of an enclosing `<App>` two levels up, if there is one.
        val parentApplication = (app.parentNode?.parentNode as? Element)
            ?.takeIf { it.tagName == "App" }?.getAttribute("Name").orEmpty()
        // `applicationName` stays empty for a top-level App.
        RockstarApp(
            id = app.getAttribute("Id"),
            name = app.getAttribute("Name"),
            titleId = app.getAttribute("TitleId"),
            branches = branches,
            parent = parentApplication,
        )
    }

    /**
     * Parse the `<PackageJson>` children of [root] into one [RockstarPackage] per entry with a non-empty
     * `title`; entries that aren't valid JSON are skipped.
     */
    fun packages(root: Element): List<RockstarPackage> = RockstarRos.all(root, "PackageJson").mapNotNull { node ->
        val json = runCatching { JSONObject(node.textContent) }.getOrNull()
        // Both invalid JSON (null `json`) and a missing or empty `title` (`optString` gives "")
        // drop the entry.
        val title = json?.optString("title")?.takeIf { it.isNotEmpty() } ?: return@mapNotNull null
        // `featured` is false when `isFeatured` is absent.
        RockstarPackage(title = title, featured = json.optBoolean("isFeatured"))
    }

    /** Fetch `GetAppsAndPackages` and parse it into an [RockstarAccountApps] view of the account. */
    fun fetch(ticket: String, log: (String) -> Unit): RockstarAccountApps {
        // The same result root feeds both the app and the package parsers.
        val root = RockstarRos.result("app.asmx/GetAppsAndPackages", listOf("ticket" to ticket))
        val accountApps = RockstarAccountApps(apps = parse(root), packages = packages(root))
        // Only apps with at least one downloadable branch are listed under builds. Either list
        // prints "none" when empty, e.g. "packages none; builds none".
        log("Rockstar: packages ${accountApps.packages.joinToString { "${it.title}${if (it.featured) " (featured)" else ""}" }.ifEmpty { "none" }}; " +
            "builds ${accountApps.apps.filter { it.branches.any(RockstarBranch::hasBuild) }.joinToString { it.name }.ifEmpty { "none" }}")
        return accountApps
    }

    /**
     * Pick the branch to download for [app]: the default build, else any build. A branch with a zero
     * [RockstarBranch.buildId] is a placeholder with no downloadable content.
     */
    fun branch(app: RockstarApp): RockstarBranch? =
        app.branches.firstOrNull { it.isDefault && it.hasBuild } ?: app.branches.firstOrNull { it.hasBuild }

    /**
     * The App that delivers [title]'s build, skipping the `_steam` / `_epic` entries. Prefer the one whose
     * `Name` is the bare title id.
     */
    fun deliverer(apps: List<RockstarApp>, title: RockstarTitle): RockstarApp? = apps
        .filter { RockstarTitles.byId(it.name) == title && !it.name.endsWith("_steam") && !it.name.endsWith("_epic") }
        .sortedBy { if (it.name == title.id) 0 else 1 }
        .firstOrNull { branch(it) != null }
}
