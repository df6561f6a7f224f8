package com.taldevik.launcher.stores.ea

/**
 * Save rules parsed from an include/exclude rules file.
 */
class EaSaveRules(private val rules: List<Pair<Boolean, String>>) {
    /** The `<include>` patterns, in rule order. */
    val includes: List<String> get() = rules.filter { it.first }.map { it.second }

    /** The `<exclude>` patterns, in rule order. */
    val excludes: List<String> get() = rules.filter { !it.first }.map { it.second }

    /**
     * The root folder every include with a directory shares, when they all agree and it starts with
     * a variable segment; otherwise null.
     */
    fun base(): String? {
        val depths = includes
            .filterNot { it.bare() }
            .map { pattern ->
                val directories = pattern.indexOfFirst { it == '*' || it == '?' }
                val stem = if (directories >= 0) pattern.substring(0, directories) else pattern
                val folder = if (stem.endsWith('/')) stem else stem.substringBeforeLast('/', "") + "/"
                folder.trimEnd('/').split('/')
            }
        if (depths.isEmpty()) return null
        val depth = depths.minOf { it.size }
        val shared = mutableListOf<String>()
        for (index in 0 until depth) {
            val segment = depths.first()[index]
            if (!depths.all { it[index].equals(segment, ignoreCase = true) }) break
            shared += segment
        }
        // The shared root must begin with a variable segment.
        if (shared.isEmpty() || !VARIABLE.matches(shared[0])) return null
        return shared.joinToString("/") + "/"
    }

    /**
     * Whether the file is synced by the rules. A pattern with a directory is matched against the
     * whole path; a bare name only against the file name, and only inside [base]. The first rule
     * that matches decides; no match means not synced.
     */
    fun matches(path: String): Boolean {
        val normalized = normalize(path)
        val base = base()
        val inMyGame = base != null && normalized.startsWith(base, ignoreCase = true)
        return rules.firstOrNull { (_, pattern) ->
            if (pattern.bare()) inMyGame && pattern.hit(normalized.substringAfterLast('/')) else pattern.hit(normalized)
        }?.first == true
    }

    // A name with no directory in it and no leading variable.
    private fun String.bare(): Boolean = !startsWith('%') && '/' !in this

    private fun String.hit(path: String): Boolean =
        if (endsWith('/')) {
            path.startsWith(this, ignoreCase = true)
        } else {
            // Without a wildcard the pattern names one file exactly.
            if ('*' !in this && '?' !in this) return path.equals(this, ignoreCase = true)
            glob(this).matches(path)
        }

    /**
     * A case-insensitive regex built from the escaped pieces of [pattern]: `*` stands for any run and
     * `?` for one character, both within a path segment.
     */
    private fun glob(pattern: String): Regex =
        Regex(pattern.split('/').joinToString("/") { it.split('*').joinToString("[^/]*") { piece -> piece.split('?').joinToString("[^/]") { part -> Regex.escape(part) } } }, RegexOption.IGNORE_CASE)

    companion object {
        private val VARIABLE = Regex("")

        /**
         * Parses save rules from XML. Rules are applied in their `order` attribute, falling back to
         * their position. Returns null when there is no include.
         */
        fun parse(xml: String): EaSaveRules? {
            val stripped = COMMENT.replace(xml, "")
            val rules = RULE.findAll(stripped)
                .mapIndexed { position, match ->
                    val attributes = match.groupValues[2]
                    val order = ORDER.find(attributes)?.groupValues?.get(1)?.toIntOrNull() ?: position
                    Triple(order, match.groupValues[1].equals("include", ignoreCase = true), normalize(unescape(match.groupValues[3]).trim()))
                }
                .filter { it.third.isNotEmpty() }
                .sortedBy { it.first }
                .map { it.second to it.third }
                .toList()
            return rules.takeIf { rules.any { rule -> rule.first } }?.let(::EaSaveRules)
        }

        fun normalize(path: String): String = path.replace('\\', '/')

        /** [base] with its leading variable replaced by the matching entry of [TOKENS], or null. */
        fun template(base: String): String? {
            val token = VARIABLE.find(base)?.takeIf { it.range.first == 0 }?.value ?: return null
            val named = TOKENS[token.trim('%').lowercase()] ?: return null
            return named + base.substring(token.length)
        }

        private val TOKENS = mapOf(
            "documents" to "%DOCUMENTS%",
            "savedgames" to "%SAVED_GAMES%",
            "appdata" to "%APPDATA%",
            "localappdata" to "%LOCALAPPDATA%",
            "programdata" to "%PROGRAMDATA%",
            "userprofile" to "%USERPROFILE%",
            "locallowappdata" to "%APPLICATION_DATA_LOCAL_LOW%",
            "installdir" to "%INSTALL%",
        )

        private val COMMENT = Regex("", RegexOption.DOT_MATCHES_ALL)
        private val RULE = Regex("""<(include|exclude)\b([^>]*)>([^<]*)</\1>""", RegexOption.IGNORE_CASE)
        private val ORDER = Regex("""\border\s*=\s*["']?(\d+)""")

        private val ENTITY = Regex("")

        // Replaces entities in one pass, so replaced text is never unescaped a second time.
        fun unescape(text: String): String = ENTITY.replace(text) { match ->
            when (match.groupValues[1]) {
                "" -> "<"
                "" -> ">"
                "quot" -> "\""
                "apos" -> "'"
                "" -> "&"
                else -> runCatching {
                    val entity = match.groupValues[1]
                    val code = if (entity.startsWith("")) entity.substring(2).toInt(16) else entity.substring(1).toInt()
                    String(Character.toChars(code))
                }.getOrDefault(match.value)
            }
        }
    }
}
