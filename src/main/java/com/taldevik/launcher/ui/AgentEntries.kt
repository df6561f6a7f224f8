package com.taldevik.launcher.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.text.selection.SelectionContainer
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.taldevik.launcher.agent.AgentHost
import com.taldevik.launcher.agent.choices
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.res.stringResource
import com.taldevik.launcher.R
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.ExpandLess
import androidx.compose.material.icons.outlined.ExpandMore
import androidx.compose.material3.Icon
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.res.pluralStringResource
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.style.TextOverflow
import java.util.Locale
import androidx.compose.material.icons.outlined.ContentCopy
import androidx.compose.ui.platform.LocalClipboardManager
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.animation.animateContentSize
import androidx.compose.material.icons.outlined.Psychology
import androidx.compose.ui.text.font.FontStyle
import kotlin.text.take
import kotlin.text.takeLast
import androidx.compose.foundation.layout.Box
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.material.icons.outlined.CheckCircle
import androidx.compose.material.icons.outlined.Close
import androidx.compose.material.icons.outlined.ErrorOutline
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.outlined.Description
import androidx.compose.ui.layout.ContentScale
import coil.compose.AsyncImage
import com.taldevik.launcher.agent.AgentAttachments

/**
 * Renders one transcript entry. The expanded flag reaches AgentToolCall as its running argument,
 * toolCalls carries the nested steps for a tool card, and turnEntries carries the whole turn for
 * the footer's diff list and copy button.
 */
@Composable
internal fun AgentEntry(
    entry: AgentHost.Entry, expanded: Boolean,
    /** This is the finished entry of the newest turn, the one still able to carry a plan footer. */
    latestTurn: Boolean = false,
    /** The files the finished turn changed. */
    changes: Changes? = null,
    sending: Boolean = false,
    toolCalls: List<AgentHost.Entry.Used> = emptyList(),
    turnEntries: List<AgentHost.Entry> = emptyList(),
    onApprove: () -> Unit = {},
    onReply: () -> Unit = {}
) {
    val colors = MaterialTheme.colorScheme
    val palette = LocalPalette.current
    // Each Entry subtype maps to one renderer, and Result entries draw nothing. A Finished entry
    // draws one of three footers, depending on whether it is the newest turn and on the global
    // AgentHost.entries list.
    when (entry) {
        is AgentHost.Entry.Asked -> Column(
            Modifier.fillMaxWidth(),
            verticalArrangement = Arrangement.spacedBy(6.dp),
            // User messages sit right-aligned in a bubble.
            horizontalAlignment = Alignment.End
        ) {
            // Attached files sit above the bubble.
            if (entry.files.isNotEmpty()) Row(
                horizontalArrangement = Arrangement.spacedBy(6.dp),
                verticalAlignment = Alignment.Top
            ) { entry.files.forEach { AttachmentChip(it, null) } }
            // Files and text are checked separately, so a message with only attachments shows
            // chips without an empty bubble.
            if (entry.text.isNotEmpty()) SelectionContainer {
                Text(
                    entry.text,
                    modifier = Modifier.widthIn(max = 560.dp).clip(shape16).background(palette.primary)
                        .padding(horizontal = 14.dp, vertical = 10.dp),
                    color = palette.onPrimary, fontSize = 15.sp
                )
            }
        }

        is AgentHost.Entry.Said -> {
            // choices yields the text to show and a list of option labels. remember keyed on the
            // text reruns it only when the entry's text changes.
            val reply = remember(entry.text) { choices(entry.text) }
            Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                // Blank text is skipped, so a reply whose text is blank shows only its choice
                // buttons.
                if (reply.text.isNotBlank()) SelectionContainer {
                    AgentReply(reply.text, Modifier.widthIn(max = 760.dp).padding(horizontal = 4.dp))
                }
                // The flag (idle, newest turn, nothing queued) goes to the choices, so a sent choice disables them.
                if (reply.options.isNotEmpty()) AgentChoices(reply.options, sending, onReply)
            }
        }

        is AgentHost.Entry.Notice -> Text(entry.text, Modifier.padding(horizontal = 4.dp), color = colors.error)
        is AgentHost.Entry.Thought -> AgentThought(entry.text, false)
        is AgentHost.Entry.Used -> if (entry.tool == "TodoWrite") AgentTodos(entry.input)
            else AgentToolCall(entry, expanded, toolCalls)
        // Tool results have no rendering of their own.
        is AgentHost.Entry.Result -> Unit
        is AgentHost.Entry.Finished -> if (latestTurn && AgentHost.answerless(AgentHost.entries)) AgentNoReply()
            else if (latestTurn && entry.planned) Column(
            verticalArrangement = Arrangement.spacedBy(8.dp)) {
            // A planned newest turn shows its normal footer with the plan buttons under it.
            // Earlier planned turns fall through to the plain footer, so only the newest plan
            // offers the buttons.
            AgentTurnEnd(entry, changes, turnEntries)
            AgentPlanActions(onApprove, onReply)
        }
        else AgentTurnEnd(entry, changes, turnEntries)
    }
}

/** One button per option; tapping one sends it to the agent. */
@Composable
private fun AgentChoices(options: List<String>, live: Boolean, onCall: () -> Unit) {
    // The Context is read here because CompositionLocals can only be read during composition, not
    // inside the click lambda.
    val context = LocalContext.current
    FlowRow(
        modifier = Modifier.padding(horizontal = 4.dp),
        horizontalArrangement = Arrangement.spacedBy(8.dp),
        verticalArrangement = Arrangement.spacedBy(8.dp),
    ) {
        // Each label is both the button text and the message sent, so tapping a choice sends
        // exactly that label and then calls onCall.
        options.forEach {
            SecondaryButton(
                it,
                enabled = live,
                modifier = Modifier.testTag("agent-choice"),
                onClick = { AgentHost.send(context, it); onCall() },
            )
        }
    }
}

/** Buttons to approve the agent's plan or send it back for revision. */
@Composable
private fun AgentPlanActions(onRevise: () -> Unit, onCall: () -> Unit) {
    val context = LocalContext.current
    val palette = LocalPalette.current
    // The proceed message is resolved during composition because stringResource cannot be called
    // from inside the click lambda.
    val proceed = stringResource(R.string.agent_plan_go_message)
    Row(
        modifier = Modifier.padding(horizontal = 4.dp),
        horizontalArrangement = Arrangement.spacedBy(10.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // Approving calls choosePlan with false, then sends the proceed message, then calls
        // onCall, in that order.
        PrimaryButton(
            stringResource(R.string.agent_plan_go),
            enabled = true,
            modifier = Modifier.testTag("agent-plan-go"),
            onClick = {
                AgentHost.choosePlan(context, false)
                AgentHost.send(context, proceed)
                onCall()
            },
        )
        // Revising calls choosePlan with true and, unlike the approve button, sends no message
        // itself.
        SecondaryButton(
            stringResource(R.string.agent_plan_revise),
            enabled = true,
            modifier = Modifier.testTag("agent-plan-revise"),
            onClick = {
                AgentHost.choosePlan(context, true)
                onRevise()
            },
        )
        Text(
            stringResource(R.string.agent_plan_untouched),
            color = palette.onSurfaceVariant,
            fontSize = 12.sp,
        )
    }
}

// Counts the files and lines edited since the last Asked entry before [end].
internal fun turnChanges(entries: List<AgentHost.Entry>, end: Int): Changes? {
    // indexOfLast returns -1 when no Asked entry comes before end, so the turn then starts at
    // index 0. Example: for [Asked, Said, Used, Finished] and end 3, prevPrompt is 0 and the turn
    // is entries 1 until 3.
    val prevPrompt = entries.subList(0, end)
        .indexOfLast { it is AgentHost.Entry.Asked }
    val edits = turnEdits(entries.subList(prevPrompt + 1, end))
    // Returning null rather than a zero Changes tells the footer to leave out the changed-files
    // chip.
    if (edits.isEmpty()) return null
    // Files counts distinct paths, so two edits to one file count once while their line counts add
    // up. Example: two diffs on a.kt with +3/−1 and +2/−0 give Changes(1, 5, 1).
    return Changes(edits.map { it.path }.distinct().size, edits.sumOf { it.added }, edits.sumOf { it.removed })
}

/**
 * Keeps the successful Edit and Write calls whose input parses as a diff, in transcript order. The
 * footer's chip totals and its expanded diff list both go through this filter, so they agree.
 */
fun turnEdits(turn: List<AgentHost.Entry>): List<Diff> = turn.filterIsInstance<AgentHost.Entry.Used>()
    // Failed tool calls are not counted.
    .filter { !it.failed }
    .mapNotNull { diffOf(it) }
    // Files under /.claude/plans/ are not counted as edits.
    .filter { !it.path.contains("/.claude/plans/") }

/**
 * Every Said text of the turn is joined with a blank line between them and becomes the text the
 * copy button puts on the clipboard. A turn with no Said entry gives an empty string, which hides
 * that button.
 */
fun turnReply(turn: List<AgentHost.Entry>): String = turn
    .filterIsInstance<AgentHost.Entry.Said>()
    .joinToString("\n\n") { it.text }

/**
 * Expects a path on the first line, followed by lines that each start with a space, '-' or '+',
 * with empty lines dropped before the check. Example: "src/a.kt" followed by " a", "-b", "+c"
 * gives path src/a.kt and three body lines, while "src/a.kt" followed only by " a" returns null.
 */
fun diffOf(entry: AgentHost.Entry.Used): Diff? {
    // Only Edit and Write calls carry a diff.
    if (entry.tool != "Edit" && entry.tool != "Write") return null
    // lines() always yields at least one element, so first() does not throw. An empty input then
    // fails the blank-path check.
    val lines = entry.input.lines()
    // Dropping empty lines guarantees that each body line has a first character for the it[0]
    // checks here and in DiffBox.
    val body = lines.drop(1).filter { it.isNotEmpty() }
    // The first line is the path; every other non-empty line must be a diff line.
    if (lines.first().isBlank() || body.isEmpty() || body.any { it[0] != ' ' && it[0] != '-' && it[0] != '+' }) return null
    // A body of only context lines changes nothing.
    body.any { it[0] != ' ' } || return null
    // The path is kept as written. Callers take substringAfterLast('/') when they need just the
    // file name.
    return Diff(lines.first(), body)
}

// Footer of an agent turn: a changed-files chip that expands into the turn's diffs, the
// stopped/failed or usage line (duration, cost and tokens), and a button to copy the reply.
@Composable
private fun AgentTurnEnd(
    finished: AgentHost.Entry.Finished,
    changes: Changes?,
    group: List<AgentHost.Entry>,
) {
    val c = MaterialTheme.colorScheme
    val p = LocalPalette.current
    // The open state of the diff list, kept across recreation by rememberSaveable and starting
    // closed.
    var showChanges by rememberSaveable { mutableStateOf(false) }
    val reply = turnReply(group)
    // Precedence: a stopped turn shows the stopped text even if it also has an error, then an
    // error shows, then the usage line. With no usage the summary is null.
    val summary = when {
        finished.stopped -> stringResource(R.string.agent_stopped)
        finished.error != null -> stringResource(R.string.agent_failed, finished.error)
        else -> finished.usage?.let { u ->
            buildList {
                // The duration is shown in whole seconds through clock, so 65_400 ms shows as
                // 1:05. Any positive duration under a second passes the check and shows as 0:00.
                if (u.durationMs > 0) add(clock(u.durationMs / 1000))
                // Costs below 0.005 are left out. Locale.US keeps the decimal separator a period
                // whatever the device locale.
                if (u.costUsd >= 0.005) add("$" + String.format(Locale.US, "%.2f", u.costUsd))
                // Token counts appear when either side is non-zero, each shortened by tokens(),
                // and all parts are joined with a middle dot.
                if (u.inputTokens > 0 || u.outputTokens > 0)
                    add(stringResource(R.string.agent_tokens, tokens(u.inputTokens), tokens(u.outputTokens)))
            }.joinToString(" · ")
        }
    }
    // Draws nothing at all when there is no summary, no changes and no reply, so a bare Finished
    // entry leaves no empty row.
    if (summary.isNullOrEmpty() && changes == null && reply.isEmpty()) return
    Row(
        modifier = Modifier.padding(horizontal = 4.dp),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(10.dp),
    ) {
        if (changes != null) {
            // The chip toggles showChanges and takes a faint primary tint while the list is open.
            Row(
                modifier = Modifier
                    .clip(Shape12)
                    .background(if (showChanges) p.primary.copy(alpha = 0.2f) else p.surfaceVariant)
                    .clickable { showChanges = !showChanges }
                    .padding(horizontal = 9.dp, vertical = 4.dp)
                    .testTag("agent-changes"),
                verticalAlignment = Alignment.CenterVertically,
                horizontalArrangement = Arrangement.spacedBy(6.dp),
            ) {
                Text(
                    pluralStringResource(R.plurals.agent_files_changed, changes.files, changes.files),
                    fontSize = 12.sp, color = p.onSurfaceVariant,
                )
                Text("+${changes.added}", fontSize = 12.sp, color = p.good, fontFamily = FontFamily.Monospace)
                Text("\u2212${changes.removed}", fontSize = 12.sp, color = c.error, fontFamily = FontFamily.Monospace)
                Icon(
                    if (showChanges) Icons.Outlined.ExpandLess else Icons.Outlined.ExpandMore,
                    null, Modifier.size(16.dp), tint = p.onSurfaceVariant,
                )
            }
        }
        if (!summary.isNullOrEmpty()) {
            // The error color is used only for a failure that was not stopped, matching the
            // precedence above. weight with fill = false lets the text shrink to the space left
            // without stretching.
            Text(
                summary, color = if (finished.error != null && !finished.stopped) c.error else p.onSurfaceVariant,
                fontSize = 12.sp, modifier = Modifier.weight(1f, fill = false),
            )
        }
        if (reply.isNotEmpty()) CopyButton(reply, stringResource(R.string.agent_copy_reply))
    }
    // The diff list is rebuilt from group with turnEdits, because changes holds only totals.
    if (showChanges && changes != null) {
        Column(
            modifier = Modifier.padding(start = 4.dp, top = 8.dp, end = 4.dp),
            verticalArrangement = Arrangement.spacedBy(8.dp),
        ) {
            turnEdits(group).forEach { d ->
                Text(
                    d.path, fontSize = 11.5.sp, color = p.onSurfaceVariant,
                    fontFamily = FontFamily.Monospace, maxLines = 1, overflow = TextOverflow.Ellipsis,
                )
                DiffBox(d)
            }
        }
    }
}

@Composable
private fun CopyButton(text: String, description: String) {
    // The clipboard manager is read during composition and used later in the click handler.
    val clipboard = LocalClipboardManager.current
    val p = LocalPalette.current
    Icon(
        Icons.Outlined.ContentCopy,
        contentDescription = description,
        tint = p.onSurfaceVariant,
        modifier = Modifier
            .size(28.dp)
            .clip(Shape12)
            .clickable { clipboard.setText(AnnotatedString(text)) }
            .padding(6.dp)
            .testTag("agent-copy"),
    )
}

/** Inline marker for a turn that produced no assistant text. */
@Composable
private fun AgentNoReply() {
    // The Context is captured here for the retry click, which runs outside composition.
    val ctx = LocalContext.current
    Row(
        modifier = Modifier.padding(horizontal = 4.dp),
        horizontalArrangement = Arrangement.spacedBy(12.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Text(stringResource(R.string.agent_no_reply), color = attentionAmber, fontSize = 13.sp)
        SecondaryButton(stringResource(R.string.agent_retry), compact = true, onClick = { AgentHost.retry(ctx) })
    }
}

/** `136900` -> "136k", `1_200_000` -> "1.2M". */
fun tokens(n: Long): String = when {
    // Whole millions print without a decimal, so 3_000_000 gives "3M". Others get one rounded
    // decimal, so 2_340_000 gives "2.3M".
    n >= 1_000_000 -> {
        if (n % 1_000_000 == 0L) "${n / 1_000_000}M" else String.format(Locale.US, "%.1fM", n / 1_000_000.0)
    }
    // Thousands use integer division and so truncate: 1_999 gives "1k" and 999_999 gives "999k".
    // Values under 1_000, including zero and negative ones, print as plain numbers.
    n >= 1_000 -> "${n / 1_000}k"
    else -> n.toString()
}

/** A collapsible thought block. Tapping the header toggles it open;
 *  the open state is saved per thought, keyed by its first 40 characters.
 *  While the model is still thinking and the block is closed, only the
 *  last 240 characters show, in up to three lines. Opening it reveals
 *  the whole thought. The chevron flips and the box animates its size. */
@Composable
fun AgentThought(text: String, thinking: Boolean) {
    val palette = LocalPalette.current
    // Because the key is the text's first 40 characters, the open state survives once a growing
    // thought passes 40 characters. While the text is shorter, each change alters the key and
    // resets the state to closed.
    var opened by rememberSaveable(text.take(40)) { mutableStateOf(false) }
    // animateContentSize animates the height change when the body opens, closes or grows.
    Column(Modifier.padding(horizontal = 4.dp).animateContentSize()) {
        Row(
            Modifier
                .clip(Shape12)
                .clickable { opened = !opened }
                .padding(vertical = 4.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Icon(
                Icons.Outlined.Psychology, null, Modifier.size(16.dp), palette.onSurfaceVariant,
            )
            Text(
                text = stringResource(
                    if (thinking) R.string.agent_thinking else R.string.agent_thought,
                ),
                fontSize = 13.sp,
                color = palette.onSurfaceVariant,
                modifier = Modifier.padding(start = 6.dp),
            )
            Icon(
                if (opened) Icons.Outlined.ExpandLess else Icons.Outlined.ExpandMore,
                null, Modifier.size(16.dp), palette.onSurfaceVariant,
            )
        }
        // With thinking false, which is what AgentEntry passes, a closed thought shows only its
        // header.
        if (opened || thinking) {
            // takeLast(240) keeps the newest part of a long thought. maxLines 3 with an ellipsis
            // trims it further if it still wraps past three lines.
            Text(
                text = if (opened) text else text.takeLast(240),
                fontSize = 13.sp,
                lineHeight = 19.sp,
                fontStyle = FontStyle.Italic,
                color = palette.onSurfaceVariant,
                maxLines = if (opened) Int.MAX_VALUE else 3,
                overflow = TextOverflow.Ellipsis,
                modifier = Modifier
                    .widthIn(max = 760.dp)
                    .padding(start = 22.dp),
            )
        }
    }
}

// Lays out the non-blank lines of a todo text as a column of rows, each with a
// status marker ("[x]" done, "[~]" in progress) and the text after the marker.
@Composable
private fun AgentTodos(s: String) {
    val p = LocalPalette.current
    Column(
        Modifier.widthIn(max = 560.dp).padding(horizontal = 4.dp).clip(Shape12)
            .background(p.surfaceVariant).padding(horizontal = 12.dp, vertical = 8.dp),
        verticalArrangement = Arrangement.spacedBy(4.dp)
    ) {
        // Blank lines are skipped. A line with neither marker counts as pending and gets the
        // neutral line color with normal weight.
        s.lines().filter { it.isNotBlank() }.forEach { line ->
            val done = line.startsWith("[x]")
            val doing = line.startsWith("[~]")
            Row(verticalAlignment = Alignment.CenterVertically) {
                Box(
                    Modifier.size(14.dp).clip(Shape12)
                        .background(if (done) p.good else if (doing) p.primary else p.line)
                )
                // drop(4) removes a three-character marker and the space after it, so "[~] Run
                // tests" shows as "Run tests". It is applied to every line, marked or not.
                Text(
                    line.drop(4), Modifier.padding(start = 8.dp),
                    color = if (done) p.onSurfaceVariant else MaterialTheme.colorScheme.onSurface,
                    fontSize = 13.sp,
                    fontWeight = if (doing) FontWeight.SemiBold else null
                )
            }
        }
    }
}

// Draws one agent tool call as an expandable card, with its input, output,
// diff and sub-steps.
@Composable private fun AgentToolCall(used: AgentHost.Entry.Used, running: Boolean, steps: List<AgentHost.Entry.Used> = emptyList()) {
    // Here palette is the Material color scheme and dp is LocalPalette.current.
    val palette = MaterialTheme.colorScheme
    val dp = LocalPalette.current
    // The open state is keyed by the call id, or by detail when the id is empty, so it resets when
    // the card is shown for a different call.
    var expanded by rememberSaveable(used.id.ifEmpty { used.detail }) { mutableStateOf(false) }
    // Parsed only when the input changes. A non-null diff switches the header to the file name and
    // line counts, and the body to DiffBox.
    val diff = remember(used.input) { diffOf(used) }

    Column(
        Modifier.fillMaxWidth().padding(horizontal = 4.dp).clip(Shape12).background(dp.surfaceVariant).animateContentSize(),
    ) {
        // Always the same single-line, status-classed row; the body below carries
        // the distinct states.
        Row(
            Modifier.fillMaxWidth().clickable { expanded = !expanded }
                .testTag("agent-tool")
                .padding(horizontal = 10.dp, vertical = 8.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // Status precedence: the running spinner wins over failure, then a check shows when
            // output exists, and a cross shows when there is no output and the call is not
            // running.
            Box(Modifier.size(16.dp), contentAlignment = Alignment.Center) {
                when {
                    running -> CircularProgressIndicator(Modifier.size(13.dp), strokeWidth = 2.dp, color = dp.primary)
                    used.failed -> Icon(Icons.Outlined.ErrorOutline, null, Modifier.size(16.dp), tint = palette.error)
                    used.output != null -> Icon(Icons.Outlined.CheckCircle, null, Modifier.size(16.dp), tint = dp.good)
                    else -> Icon(Icons.Outlined.Close, null, Modifier.size(16.dp), tint = dp.onSurfaceVariant)
                }
            }
            Text(used.tool, Modifier.padding(start = 8.dp), color = dp.primary, fontSize = 12.5.sp, fontWeight = FontWeight.SemiBold)
            // substringAfterLast returns the whole string when there is no '/', so a bare file
            // name shows unchanged.
            Text(
                diff?.path?.substringAfterLast('/') ?: used.detail,
                Modifier.weight(1f).padding(start = 8.dp),
                color = dp.onSurfaceVariant, fontSize = 12.5.sp, fontFamily = FontFamily.Monospace,
                maxLines = 1, overflow = TextOverflow.Ellipsis,
            )
            if (diff != null) {
                Text("+${diff.added}", Modifier.padding(start = 8.dp), color = dp.good, fontSize = 12.sp, fontFamily = FontFamily.Monospace)
                Text("\u2212${diff.removed}", Modifier.padding(start = 6.dp, end = 4.dp), color = palette.error, fontSize = 12.sp, fontFamily = FontFamily.Monospace)
            }
            Icon(
                if (expanded) Icons.Outlined.ExpandLess else Icons.Outlined.ExpandMore,
                null, Modifier.size(18.dp), tint = dp.onSurfaceVariant,
            )
        }
        // Collapsed peek: the nested (sub-agent) steps under this call, one calm
        // summary line. Expanding lists each step (a single level deep).
        if (steps.isNotEmpty()) {
            // Example: three steps ending in a Read call whose detail is a.kt give the plural text
            // for 3 followed by " · Read a.kt".
            val last = steps.last()
            val summary = pluralStringResource(R.plurals.agent_subagent_steps, steps.size, steps.size) +
                " · " + last.tool + " " + last.detail
            Text(
                summary,
                Modifier.padding(start = 34.dp, end = 10.dp, bottom = 8.dp),
                color = dp.onSurfaceVariant, fontSize = 12.sp, fontFamily = FontFamily.Monospace,
                maxLines = 1, overflow = TextOverflow.Ellipsis,
            )
        }
        if (expanded && steps.isNotEmpty()) {
            Column(Modifier.padding(start = 10.dp, end = 4.dp, bottom = 6.dp), verticalArrangement = Arrangement.spacedBy(6.dp)) {
                // Nested cards get no steps of their own, so the list is one level deep. A step
                // shows a spinner only while its parent is running and it has no output yet.
                steps.forEach { AgentToolCall(it, running = running && it.output == null) }
            }
        }
        // Expanded body: the diff when there is one, otherwise the input and output.
        if (expanded) {
            when {
                diff != null -> Column(
                    Modifier.padding(start = 10.dp, end = 10.dp, bottom = 10.dp),
                    verticalArrangement = Arrangement.spacedBy(6.dp),
                ) {
                    // The full path is repeated only when it has a directory part, since otherwise
                    // the header already shows the whole name.
                    if (diff.path.contains('/')) Text(
                        diff.path, color = dp.onSurfaceVariant, fontSize = 11.5.sp,
                        fontFamily = FontFamily.Monospace, maxLines = 1, overflow = TextOverflow.Ellipsis,
                    )
                    DiffBox(diff)
                    // For an edit, the output shows only when the call failed and the output has
                    // text.
                    if (used.failed && !used.output.isNullOrBlank())
                        CodeBox(stringResource(R.string.agent_tool_output), used.output, palette.error)
                }
                else -> Column(
                    Modifier.padding(start = 10.dp, end = 10.dp, bottom = 10.dp),
                    verticalArrangement = Arrangement.spacedBy(6.dp),
                ) {
                    if (used.input.isNotBlank()) CodeBox(stringResource(R.string.agent_tool_input), used.input, palette.onSurface)
                    when {
                        // output is nullable, so the null cases come first. The smart cast then
                        // lets isBlank and CodeBox use it as a String.
                        used.output == null && running ->
                            Text(stringResource(R.string.agent_tool_running), color = dp.onSurfaceVariant, fontSize = 12.sp)
                        used.output == null ->
                            Text(stringResource(R.string.agent_tool_no_result), color = dp.onSurfaceVariant, fontSize = 12.sp)
                        used.output.isBlank() ->
                            Text(stringResource(R.string.agent_tool_empty), color = dp.onSurfaceVariant, fontSize = 12.sp)
                        else -> CodeBox(
                            stringResource(R.string.agent_tool_output), used.output,
                            if (used.failed) palette.error else palette.onSurface,
                        )
                    }
                }
            }
        }
    }
}

/**
 * A scrollable box of the lines in [diff.lines]. Lines starting with '+' are tinted
 * with palette.good and lines starting with '-' with colorScheme.error, each on a
 * faint background of its tint; all other lines use palette.onSurfaceVariant.
 */
@Composable
private fun DiffBox(diff: Diff) {
    val colorScheme = MaterialTheme.colorScheme
    val palette = LocalPalette.current
    // heightIn caps the box at 360dp, and verticalScroll lets longer diffs scroll inside it.
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .heightIn(max = 360.dp)
            .clip(Shape12)
            .background(colorScheme.surface)
            .verticalScroll(rememberScrollState())
            .padding(vertical = 6.dp),
    ) {
        // Every line has a first character because diffOf drops empty lines, so line[0] does not
        // throw here.
        diff.lines.forEach { line ->
            val tint = when (line[0]) {
                '+' -> palette.good
                '-' -> colorScheme.error
                else -> null
            }
            // Example: "+val x = 1" is drawn as "+ val x = 1" in the good tint over a 12% alpha
            // background of that tint. Context lines get a transparent background.
            Text(
                // Marker character, a space, then the rest of the line.
                text = "${line[0]} " + line.substring(1),
                color = tint ?: palette.onSurfaceVariant,
                fontSize = 12.sp,
                lineHeight = 17.sp,
                fontFamily = FontFamily.Monospace,
                modifier = Modifier
                    .fillMaxWidth()
                    .background(tint?.copy(alpha = 0.12f) ?: androidx.compose.ui.graphics.Color.Transparent)
                    .padding(horizontal = 10.dp),
            )
        }
    }
}

/**
 * A labelled block of code: a muted caption with a copy button, then a selectable,
 * monospace, scrollable box.
 */
@Composable
private fun CodeBox(label: String, text: String, color: androidx.compose.ui.graphics.Color) {
    val palette = LocalPalette.current
    Column {
        Row(verticalAlignment = Alignment.CenterVertically) {
            Text(
                text = label,
                color = palette.onSurfaceVariant,
                fontSize = 11.sp,
                letterSpacing = 1.sp,
                fontWeight = FontWeight.SemiBold,
                modifier = Modifier
                    .weight(1f)
                    .padding(bottom = 3.dp),
            )
            // The copy button copies the full text, however much of it the capped box shows.
            CopyButton(text, stringResource(R.string.agent_copy))
        }
        SelectionContainer {
            // The same 360dp cap and scrolling as DiffBox. SelectionContainer lets part of the
            // text be selected.
            Text(
                text = text,
                color = color,
                fontSize = 12.sp,
                lineHeight = 17.sp,
                fontFamily = FontFamily.Monospace,
                modifier = Modifier
                    .fillMaxWidth()
                    .heightIn(max = 360.dp)
                    .clip(Shape12)
                    .background(MaterialTheme.colorScheme.surface)
                    .verticalScroll(rememberScrollState())
                    .padding(10.dp),
            )
        }
    }
}

/**
 * Attachment chip: an image thumbnail for image files or a labelled row for
 * other files, with an optional remove action. Tapping a thumbnail opens a
 * picture viewer.
 */
@Composable
fun AttachmentChip(path: String, onRemove: (() -> Unit)?) {
    // This Context is passed to AgentAttachments.host for both the thumbnail and the picture
    // viewer.
    val host = LocalContext.current
    val palette = LocalPalette.current
    // Plain remember keyed on path, so the preview state is not kept across recreation and resets
    // when the chip shows another file.
    var preview by remember(path) { mutableStateOf(false) }

    Box {
        if (AgentAttachments.isImage(path)) {
            // Image attachment: preview it inline.
            AsyncImage(
                model = AgentAttachments.host(host, path),
                contentDescription = path.substringAfterLast('/'),
                contentScale = ContentScale.Crop,
                modifier = Modifier
                    .size(72.dp)
                    .clip(Shape12)
                    .background(palette.surfaceVariant)
                    .clickable { preview = true }
            )
        } else {
            Row(
                modifier = Modifier
                    .heightIn(min = 40.dp)
                    .clip(Shape12)
                    .background(palette.surfaceVariant)
                    .padding(horizontal = 10.dp, vertical = 8.dp),
                verticalAlignment = Alignment.CenterVertically
            ) {
                Icon(
                    Icons.Outlined.Description,
                    contentDescription = null,
                    tint = palette.onSurfaceVariant,
                    modifier = Modifier.size(18.dp)
                )
                // When removable, the 18dp end padding leaves room for the close button drawn over
                // the top-end corner.
                Text(
                    path.substringAfterLast('/'),
                    color = MaterialTheme.colorScheme.onSurface,
                    fontSize = 13.sp,
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis,
                    modifier = Modifier
                        .widthIn(max = 200.dp)
                        .padding(start = 6.dp, end = if (onRemove != null) 18.dp else 0.dp)
                )
            }
        }
        // The remove button is layered in the Box over either kind of chip. AgentEntry passes
        // null, so chips in sent messages show no remove button.
        if (onRemove != null) {
            Box(
                modifier = Modifier
                    .align(Alignment.TopEnd)
                    .padding(3.dp)
                    .size(20.dp)
                    .clip(Shape12)
                    .background(MaterialTheme.colorScheme.surface)
                    .clickable(onClick = onRemove),
                contentAlignment = Alignment.Center
            ) {
                Icon(
                    Icons.Outlined.Close,
                    contentDescription = stringResource(R.string.agent_remove_attachment),
                    tint = palette.onSurfaceVariant,
                    modifier = Modifier.size(14.dp)
                )
            }
        }
    }

    // The viewer is composed outside the Box, and its dismiss callback clears preview.
    if (preview) {
        PictureViewer(
            AgentAttachments.host(host, path),
            path.substringAfterLast('/'),
            { preview = false }
        )
    }
}

/** [seconds] as a clock reading: "m:ss", or "h:mm:ss" from an hour on. */
internal fun clock(seconds: Long): String {
    // Example: 3725 seconds gives h 1, m 2 and s 5, so "1:02:05", while 65 seconds gives "1:05".
    // Minutes are not zero-padded below an hour, and Locale.US fixes the digit format.
    val h = seconds / 3600
    val m = seconds % 3600 / 60
    val s = seconds % 60
    return if (h > 0) String.format(Locale.US, "%d:%02d:%02d", h, m, s) else String.format(Locale.US, "%d:%02d", m, s)
}
