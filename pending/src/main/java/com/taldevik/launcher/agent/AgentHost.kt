package com.taldevik.launcher.agent

/**
 * Splits a closing ```` ```choices ```` block off [reply] as suggestions, or returns [reply] whole
 * when it has none. The block must be the last non-blank content of the reply. A fence closes only
 * on the same fence character, at least as long as the opening run, with nothing after it.
 */
fun choices(reply: String): Choices {
  val lines = reply.split('\n')
  val fences = lines.map(FENCE::matchEntire)

  var openAt = -1
  var openWidth = ""
  var opensChoices = false
  var choicesAt: IntRange? = null

  for ((index, fence) in fences.withIndex())
    // Outside a fence.
    if (openWidth.isEmpty()) {
      when {
        fence != null -> {
          openAt = index
          openWidth = fence.groupValues[1]
          opensChoices = fence.groupValues[2].trim() == "choices"
          choicesAt = null
        }

        // Blank lines after a closed choices block keep it as the candidate. Any other text clears
        // it.
        lines[index].isBlank() -> {}

        else -> choicesAt = null
      }
    } else if (
      fence != null
      && fence.groupValues[1][0] == openWidth[0]
      && fence.groupValues[1].length >= openWidth.length
      && fence.groupValues[2].isBlank()
    ) {
      // Closing any other block clears the candidate, so only a choices block that comes last
      // counts.
      choicesAt = if (opensChoices) openAt..index else null
      openWidth = ""
    }

  val block = choicesAt
  // An unclosed fence at the end means the reply has no suggestions.
  if (block == null || openWidth.isNotEmpty())
    return Choices(
      text        = reply,
      suggestions = emptyList(),
    )

  // Example: "Pick:\n```choices\n- A\n* B\n```" gives text "Pick:" and suggestions [A, B].
  val opts = lines.subList(block.first + 1, block.last).map { it.trim().removePrefix("- ").removePrefix("* ").trim() }.filter(String::isNotEmpty)
  return Choices(
    text        = lines.subList(0, block.first).joinToString("\n").trimEnd(),
    suggestions = opts,
  )
}

/** A code fence line: up to three spaces or tabs, a run of backticks or tildes, then the info string. */
private val FENCE = Regex("[ \\t]{0,3}(`{3,}|~{3,})(.*)")
