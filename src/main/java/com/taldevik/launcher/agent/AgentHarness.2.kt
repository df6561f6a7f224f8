package com.taldevik.launcher.agent

// Lines of unchanged context kept on each side of a change in [lineDiff].
private const val DIFF_CONTEXT = 2

const val DENIED = "The user denied this tool call."

/** Wraps `command` so that its stderr goes to `/root/.cache/taldevik/<log>.log` instead of the
 *  output stream. */
fun withoutStderr(
  log:     String,
  command: List<String>,
): List<String> = listOf("/bin/sh", "-c", "mkdir -p /root/.cache/taldevik; exec \"$@\" 2>/root/.cache/taldevik/$log.log", "sh") + command

/** The changed lines of [old] against [new], `-` for removed and `+` for added, with up to
 *  [DIFF_CONTEXT] unchanged lines before and after them. */
fun lineDiff(
  old: String,
  new: String,
): String {
  // An empty string gives no lines at all, not one empty line; the trailing newline is dropped so
  // it doesn't add an empty last line.
  val o = if (old.isEmpty()) emptyList() else old.removeSuffix("\n").lines()
  val n = if (new.isEmpty()) emptyList() else new.removeSuffix("\n").lines()
  var head = 0
  // Length of the common prefix.
  while (head < o.size && head < n.size && o[head] == n[head]) head++
  var tail = 0
  // The common suffix is bounded by the lines left after the prefix, so no line is counted twice.
  // For "a\na" against "a", head is 1 and tail stays 0.
  while (tail < o.size - head && tail < n.size - head && o[o.size - 1 - tail] == n[n.size - 1 - tail]) tail++
  val d = buildList {
    // Example: "a\nb\nc" against "a\nx\nc" gives head 1 and tail 1, so the output is " a", "-b",
    // "+x", " c".
    for (l in o.subList(maxOf(0, head - DIFF_CONTEXT), head)) add(" $l")
    for (l in o.subList(head, o.size - tail)) add("-$l")
    for (l in n.subList(head, n.size - tail)) add("+$l")
    for (l in o.subList(o.size - tail, minOf(o.size, o.size - tail + DIFF_CONTEXT))) add(" $l")
  }
  return d.joinToString("\n")
}

// The first line of [text], cut to 160 characters.
fun firstLine(text: String): String = text.lineSequence().first().take(160)

// The body lines of a patch: for an added or deleted file every line gets its sign; otherwise the
// lines from the first `@@` hunk on, without hunk headers, `\` markers and empty lines.
fun patchLines(
  diff: String,
  kind: String,
): String {
  val lines = diff.removeSuffix("\n").lines()
  return when (kind) {
    "add"    -> lines.joinToString("\n") { "+$it" }
    "delete" -> lines.joinToString("\n") { "-$it" }
    else     -> {
      // Without any `@@` line, all lines are kept.
      val hunks = lines.indexOfFirst { it.startsWith("@@") }.let { if (it >= 0) lines.drop(it) else lines }
      hunks.filter { it.isNotEmpty() && !it.startsWith("@@") && !it.startsWith("\\") }.joinToString("\n")
    }
  }
}

// Unwraps a `/bin/sh -c '...'` (or bash, optionally login) wrapper; any other command is returned as is.
fun shellCommand(command: String): String = SHELL_WRAPPER.find(command)?.groupValues?.get(1)?.replace("'''", "'") ?: command

/**
 * DOT_MATCHES_ALL lets a multi-line script inside the quotes match.
 */
private val SHELL_WRAPPER = Regex("^/bin/(?:ba)?sh -l?c '(.*)'$", RegexOption.DOT_MATCHES_ALL)
