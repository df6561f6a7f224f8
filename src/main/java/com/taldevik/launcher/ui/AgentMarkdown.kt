package com.taldevik.launcher.ui

import android.content.ActivityNotFoundException
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.text.Selection
import android.text.Spannable
import android.text.SpannableStringBuilder
import android.text.Spanned
import android.util.TypedValue
import android.widget.TextView
import android.widget.Toast
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.widthIn
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.toArgb
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.viewinterop.AndroidView
import coil.compose.AsyncImage
import com.taldevik.launcher.R
import com.taldevik.launcher.runtime.LinuxRuntime
import io.noties.markwon.AbstractMarkwonPlugin
import io.noties.markwon.Markwon
import io.noties.markwon.MarkwonConfiguration
import io.noties.markwon.MarkwonVisitor
import io.noties.markwon.core.MarkwonTheme
import io.noties.markwon.ext.strikethrough.StrikethroughPlugin
import io.noties.markwon.ext.tables.TableAwareMovementMethod
import io.noties.markwon.ext.tables.TablePlugin
import io.noties.markwon.ext.tables.TableRowSpan
import io.noties.markwon.ext.tasklist.TaskListPlugin
import java.io.File
import java.util.Locale
import org.commonmark.ext.autolink.AutolinkExtension
import org.commonmark.ext.gfm.tables.TableCell
import org.commonmark.ext.gfm.tables.TableHead
import org.commonmark.ext.gfm.tables.TableRow
import org.commonmark.node.AbstractVisitor
import org.commonmark.node.Code
import org.commonmark.node.CustomNode
import org.commonmark.node.HardLineBreak
import org.commonmark.node.HtmlInline
import org.commonmark.node.Node
import org.commonmark.node.SoftLineBreak
import org.commonmark.parser.Parser

// Markdown rendering for agent replies: CommonMark/GFM with strikethrough,
// tables, task lists and autolinks, rendered by Markwon.
//
// Tables: `afterRender` replaces the text under each TableRowSpan with that
// row's cells joined by " | ", keeping the span itself on the new range.
//
// Rendering happens in a selectable TextView, so the reply text can be
// selected and copied.
internal fun agentMarkdownRenderer(context: Context, primary: Int, codeBg: Int): Markwon =
    Markwon.builder(context)
        .usePlugin(StrikethroughPlugin.create())
        .usePlugin(TablePlugin.create(context))
        .usePlugin(TaskListPlugin.create(context))
        .usePlugin(object : AbstractMarkwonPlugin() {
            override fun configureParser(builder: Parser.Builder) {
                // Bare URLs become links.
                builder.extensions(listOf(AutolinkExtension.create()))
            }

            override fun afterRender(node: Node, visitor: MarkwonVisitor) {
                val rows = mutableListOf<String>()
                node.accept(object : AbstractVisitor() {
                    override fun visit(customNode: CustomNode) {
                        if (customNode is TableHead || customNode is TableRow) {
                            val cells = generateSequence(customNode.firstChild) { it.next }
                                .filterIsInstance<TableCell>().toList()
                            // Only a head or row that holds cells is collected, and its children
                            // are not visited further; one without cells is searched deeper.
                            if (cells.isNotEmpty()) rows += cells.joinToString(" | ") { it.markdownCellText() }
                            else visitChildren(customNode)
                        } else {
                            visitChildren(customNode)
                        }
                    }
                })
                // Without a table the builder is left untouched.
                if (rows.isEmpty()) return
                val builder = visitor.builder()
                // Take the whole rendered text out of the builder, rewrite each
                // row span's text (last row first, so earlier offsets stay valid)
                // and append the result back.
                val segment = SpannableStringBuilder(builder.removeFromEnd(0))
                // Sorting by start and numbering pairs the i-th row span in the text with the i-th
                // entry of rows, which the visitor filled in document order (header row first).
                segment.getSpans(0, segment.length, TableRowSpan::class.java)
                    .sortedBy { segment.getSpanStart(it) }
                    .withIndex()
                    .reversed()
                    .forEach { (index, span) ->
                        val start = segment.getSpanStart(span)
                        val end = segment.getSpanEnd(span)
                        // An empty row gets a non-breaking space because SPAN_EXCLUSIVE_EXCLUSIVE
                        // spans cannot have zero length, so re-setting the span on an empty range
                        // would throw.
                        val replacement = rows[index].ifEmpty { "\u00A0" }
                        // The span is detached before the replace so the edit cannot shrink or
                        // drop it; it is then set again on exactly the new text.
                        segment.removeSpan(span)
                        segment.replace(start, end, replacement)
                        segment.setSpan(span, start, start + replacement.length, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)
                    }
                builder.append(segment)
            }

            override fun configureTheme(builder: MarkwonTheme.Builder) {
                builder.linkColor(primary).codeBackgroundColor(codeBg)
            }

            override fun configureConfiguration(builder: MarkwonConfiguration.Builder) {
                builder.linkResolver { view, link ->
                    // Open http(s) links in the device browser.
                    val intent = agentBrowserIntent(link) ?: return@linkResolver
                    try {
                        view.context.startActivity(intent)
                    } catch (_: ActivityNotFoundException) {
                        Toast.makeText(view.context, R.string.agent_browser_unavailable, Toast.LENGTH_SHORT).show()
                    }
                }
            }
        })
        .build()

// Inline text of a table-cell node: soft breaks become " ", hard breaks "\n".
private fun Node.markdownCellText(): String {
    val out = StringBuilder()
    accept(object : AbstractVisitor() {
        override fun visit(text: org.commonmark.node.Text) { out.append(text.literal) }
        override fun visit(code: Code) { out.append(code.literal) }
        override fun visit(lineBreak: SoftLineBreak) { out.append(' ') }
        override fun visit(lineBreak: HardLineBreak) { out.append('\n') }
        override fun visit(html: HtmlInline) { out.append(html.literal) }
    })
    return out.toString()
}

// Skips the write when this exact Spanned is already shown. When the new text
// has the same characters as the old, the current selection is re-applied
// after the write.
internal fun setAgentMarkdown(view: TextView, renderer: Markwon, rendered: Spanned) {
    // AgentMarkdown remembers the Spanned, so recomposition passes the same instance and this
    // identity check avoids resetting the text and losing the user's selection.
    if (view.tag === rendered) return
    // The selection is read before the write, which replaces the text. It is -1 when there is
    // none, so the range check below drops it.
    val start = view.selectionStart
    val end = view.selectionEnd
    val sameString = view.text.toString() == rendered.toString()
    renderer.setParsedMarkdown(view, rendered)
    view.tag = rendered
    if (sameString && start in 0..rendered.length && end in 0..rendered.length) {
        (view.text as? Spannable)?.let { Selection.setSelection(it, start, end) }
    }
}

internal fun agentBrowserIntent(link: String): Intent? {
    val uri = Uri.parse(link)
    // The scheme is lowercased, so "HTTPS" is accepted; a link without a scheme has a null scheme
    // and is rejected.
    if (uri.scheme?.lowercase(Locale.ROOT) !in listOf("http", "https")) return null
    // Require an actual host.
    if (uri.host.isNullOrBlank()) return null
    return Intent(Intent.ACTION_VIEW, uri).apply {
        addCategory(Intent.CATEGORY_BROWSABLE)
        // view.context need not be an Activity, and starting from a non-Activity context requires
        // NEW_TASK.
        addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        // The selector limits resolution to browser apps rather than any app that handles the URL.
        selector = Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_APP_BROWSER)
    }
}

// A bare CommonMark image on its own line. The parens may hold a `<…>`-wrapped path,
// optionally prefixed with `file://`.
private val PICTURE_LINE = Regex("""^\s*!\[([^\]]*)]\(\s*(?:<(?:file://)?(/[^>]*)>|(?:file://)?(/[^)<>]*?))\s*\)\s*$""")
/**
 * Group 1 is the fence run (3+ backticks or tildes, up to 3 spaces of indent); group 2 is the info
 * string.
 */
private val FENCE = Regex("""^ {0,3}(`{3,}|~{3,})(.*)$""")

/**
 * Splits a reply into in-order prose + picture parts so images can be shown natively. Only a picture
 * on its own line, outside a fenced code block, is lifted; everything else stays in the surrounding prose.
 */
fun replyParts(text: String): List<ReplyPart> {
    val parts = mutableListOf<ReplyPart>()
    val prose = StringBuilder()
    fun flushProse() {
        // Whitespace-only prose is dropped, and trailing newlines are trimmed: "a\n\n" becomes
        // "a".
        if (prose.isNotBlank()) parts += ReplyPart.Prose(prose.toString().trimEnd('\n'))
        prose.clear()
    }
    var fence: String? = null  // the open fence's opening run, e.g. "```" or "~~~~"
    for (line in text.lines()) {
        val fenceMatch = FENCE.matchEntire(line)
        // Picture lines inside an open fence stay as code text.
        val pictureMatch = if (fence == null) PICTURE_LINE.matchEntire(line) else null
        if (pictureMatch != null) {
            flushProse()
            // Group 2 holds the <…> form, group 3 the bare form; only one is non-empty, and both
            // start with "/".
            val path = pictureMatch.groupValues[2].ifEmpty { pictureMatch.groupValues[3] }.trim()
            parts += ReplyPart.Picture(pictureMatch.groupValues[1].trim(), path)
            continue
        }
        // A closing fence must use the same character, be at least as long, and carry no info string.
        if (fenceMatch != null) {
            val run = fenceMatch.groupValues[1]
            val info = fenceMatch.groupValues[2]
            // For example, "````" opens; "```", "~~~~" and "````kotlin" leave it open; "````" or
            // "`````" closes it. An unclosed fence keeps the rest of the reply as prose.
            if (fence == null) fence = run
            else if (run[0] == fence[0] && run.length >= fence.length && info.isBlank()) fence = null
        }
        prose.append(line).append('\n')
    }
    flushProse()
    return parts
}

/**
 * Maps a path INSIDE the Linux env to its file on the host. Paths under the app's files, cache or
 * shared-storage directories are used as they are; anything else is resolved under [LinuxRuntime.rootDir].
 */
fun agentHostFile(context: Context, guestPath: String): File {
    val app = context.applicationContext
    // Paths that map directly: our own dirs…
    val direct = listOfNotNull(
        app.filesDir.path, app.cacheDir.path,
        LinuxRuntime.sharedStorage(app)?.path,
    )
    for (root in direct) {
        // Matching "$root/" keeps a sibling such as "<files>X/p" from counting as under "<files>".
        if (guestPath == root || guestPath.startsWith("$root/")) return File(guestPath)
    }
    // …and everything else under the env root.
    return File(LinuxRuntime.rootDir(app), guestPath.removePrefix("/"))
}

@Composable
fun AgentReply(text: String, modifier: Modifier) {
    val parts = remember(text) { replyParts(text) }
    // Plain prose renders as a single markdown view.
    if (parts.size == 1 && parts[0] is ReplyPart.Prose) {
        AgentMarkdown(text, modifier)
        return
    }
    Column(modifier, verticalArrangement = Arrangement.spacedBy(8.dp)) {
        for (part in parts) {
            when (part) {
                is ReplyPart.Prose -> AgentMarkdown(part.text, Modifier)
                is ReplyPart.Picture -> AgentPicture(part)
            }
        }
    }
}

@Composable
private fun AgentPicture(picture: ReplyPart.Picture) {
    val context = LocalContext.current
    // The mapping is remembered per path, but isFile is checked on every recomposition, so a file
    // that appears later is shown.
    val file = remember(picture.path) { agentHostFile(context, picture.path) }
    // The viewer state is reset when the path changes.
    var viewing by remember(picture.path) { mutableStateOf(false) }
    if (!file.isFile) {
        Text(
            stringResource(R.string.agent_image_missing, picture.alt.ifBlank { picture.path }),
            color = MaterialTheme.colorScheme.onSurfaceVariant,
        )
        return
    }
    AsyncImage(
        model = file,
        contentDescription = picture.alt.ifBlank { file.name },
        modifier = Modifier
            .widthIn(max = 560.dp)
            .heightIn(max = 420.dp)
            .clip(Shape12)
            .clickable { viewing = true },
        contentScale = ContentScale.Fit,
    )
    if (viewing) {
        PictureViewer(file, picture.alt.ifBlank { file.name }) { viewing = false }
    }
}

@Composable
fun AgentMarkdown(text: String, modifier: Modifier) {
    val context = LocalContext.current
    val scheme = MaterialTheme.colorScheme
    val palette = LocalPalette.current
    val density = LocalDensity.current
    // sp conversion includes the user's font scale, so the size is set in raw pixels to avoid
    // scaling twice.
    val textSizePx = with(density) { 15.sp.toPx() }
    val lineSpacingPx = with(density) { 3.sp.toPx() }
    // The renderer is rebuilt when colours or density change, and rendered is rebuilt with it.
    val renderer = remember(context, palette.primary2, palette.surfaceVariant, density) {
        agentMarkdownRenderer(context, palette.primary2.toArgb(), palette.surfaceVariant.toArgb())
    }
    val rendered = remember(renderer, text) { renderer.toMarkdown(text) }
    AndroidView(
        factory = {
            TextView(it).apply {
                setTextIsSelectable(true)
                // This must follow setTextIsSelectable, which sets its own movement method; this
                // one keeps links, including those in table rows, clickable.
                movementMethod = TableAwareMovementMethod.create()
                includeFontPadding = false
            }
        },
        modifier = modifier,
        update = { view ->
            view.setTextColor(scheme.onSurface.toArgb())
            view.setLinkTextColor(palette.primary2.toArgb())
            with(view) {
                setTextSize(TypedValue.COMPLEX_UNIT_PX, textSizePx)
                setLineSpacing(lineSpacingPx, 1f)
            }
            setAgentMarkdown(view, renderer, rendered)
        },
    )
}
