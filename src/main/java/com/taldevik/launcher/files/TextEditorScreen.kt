/*
 * Opens a file as text for viewing and editing, with find and replace, a line-number gutter and a
 * status bar. A load effect reads the file on the IO dispatcher under a byte cap and decodes it
 * with the helpers above. It then picks a lock that makes the editor read-only for binary, lossily
 * decoded, oversized or unwritable files. Text, selection and composition are held as separate
 * state and recombined into a TextFieldValue for the field, and edits set dirty, which gates
 * saving and the discard dialog. Saving encodes a snapshot with the charset found at load and
 * writes it on the IO dispatcher, through a symlink if the file is one.
 */
package com.taldevik.launcher.files

import android.widget.Toast
import androidx.activity.compose.BackHandler
import androidx.compose.foundation.background
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.IntrinsicSize
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.ScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.filled.Close
import androidx.compose.material.icons.filled.KeyboardArrowDown
import androidx.compose.material.icons.filled.KeyboardArrowUp
import androidx.compose.material.icons.filled.Save
import androidx.compose.material.icons.filled.Search
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.layout.onSizeChanged
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.text.TextRange
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.text.input.KeyboardCapitalization
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.input.TextFieldValue
import androidx.compose.ui.text.rememberTextMeasurer
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.unit.times
import androidx.compose.ui.res.stringResource
import com.taldevik.launcher.R
import com.taldevik.launcher.ui.focusGlide
import java.io.ByteArrayOutputStream
import java.io.File
import java.io.InputStream
import java.nio.ByteBuffer
import java.nio.charset.CharacterCodingException
import java.nio.charset.Charset
import java.nio.charset.CodingErrorAction
import java.nio.file.Files
import kotlin.math.min
import kotlin.math.roundToInt
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

// --- Pure helpers ---

const val EDITOR_FONT_SIZE_SP = 13
/**
 * The same line height drives the text style and each gutter row, so line numbers stay aligned
 * with the text lines they label.
 */
const val EDITOR_LINE_HEIGHT_SP = 18
/**
 * Files above 4,194,304 bytes are not opened at all, both by the length check and by the capped
 * read during load.
 */
const val EDITOR_MAX_OPEN_BYTES = 4L * 1024 * 1024
/**
 * Files of 524,288 bytes or less can be edited; larger ones up to the open cap load with the
 * TOO_LARGE lock and are view-only.
 */
const val EDITOR_MAX_EDIT_BYTES = 512L * 1024
const val EDITOR_TAB_WIDTH = 4

/** True when the first [sample] bytes contain a NUL byte. */
fun editorIsBinary(bytes: ByteArray, sample: Int = 8192): Boolean {
    // Only the sample prefix is scanned, so a NUL byte beyond it does not mark the file binary.
    // The check runs on raw bytes, so any encoding that stores NUL bytes for ordinary text also
    // counts as binary.
    val n = min(bytes.size, sample)
    for (i in 0 until n) if (bytes[i] == 0.toByte()) return true
    return false
}

/** Decodes [bytes] with [charset], or returns null on malformed or unmappable input. */
private fun strictDecode(bytes: ByteArray, charset: Charset): String? = try {
    // REPORT makes the decoder throw instead of substituting characters, which is what lets the
    // caller tell a clean decode from a lossy one.
    charset.newDecoder()
        .onMalformedInput(CodingErrorAction.REPORT)
        .onUnmappableCharacter(CodingErrorAction.REPORT)
        .decode(ByteBuffer.wrap(bytes))
        .toString()
} catch (e: CharacterCodingException) {
    null
}

/**
 * Strict UTF-8 first, then strict GB18030. If neither decodes cleanly, the bytes are
 * decoded as UTF-8 with replacement and flagged lossy.
 */
fun decodeEditorText(bytes: ByteArray): DecodedEditorText {
    // UTF-8 goes first, so pure ASCII and empty input come back as UTF-8 with lossy false.
    strictDecode(bytes, Charsets.UTF_8)?.let { return DecodedEditorText(it, EditorCharset.UTF8, false) }
    strictDecode(bytes, EditorCharset.GB18030.charset)?.let { return DecodedEditorText(it, EditorCharset.GB18030, false) }
    // Replacement decoding never fails, so every input gets text back; the lossy flag is what
    // later locks the editor against saving the damaged text.
    return DecodedEditorText(String(bytes, Charsets.UTF_8), EditorCharset.UTF8, lossy = true)
}

/** For a symlink, returns its canonical target so the save writes through the link. */
fun resolveEditorSaveTarget(file: File): File {
    // Any exception from the link check counts as not a link, so the plain file is written.
    val isLink = runCatching { Files.isSymbolicLink(file.toPath()) }
        .getOrDefault(false)
    // If canonicalisation throws, the link path itself is returned and the write goes to it.
    return if (isLink) runCatching { file.canonicalFile }.getOrDefault(file) else file
}

/** Reads at most [limit] bytes; returns null when the stream exceeds it (bounded memory). */
fun readCapped(input: InputStream, limit: Long): ByteArray? {
    val out = ByteArrayOutputStream()
    // Reads in 64 KiB chunks. The total is checked before the chunk is kept, so at most one chunk
    // beyond the limit is ever read.
    val buf = ByteArray(64 * 1024)
    var total = 0L
    while (true) {
        val n = input.read(buf)
        if (n < 0) break
        total += n
        // A stream of exactly limit bytes is returned whole; one more byte makes the result null,
        // even if the file grew after its length was checked.
        if (total > limit) return null
        out.write(buf, 0, n)
    }
    return out.toByteArray()
}

/** Expand tabs to [width]-column stops to preserve monospace alignment. */
fun expandEditorTabs(text: String, width: Int = EDITOR_TAB_WIDTH): String {
    if (text.indexOf('\t') < 0) return text
    val sb = StringBuilder(text.length)
    var col = 0
    for (ch in text) when (ch) {
        '\t' -> { val spaces = width - (col % width); repeat(spaces) { sb.append(' ') }; col += spaces }
        '\n' -> { sb.append(ch); col = 0 }
        else -> { sb.append(ch); col++ }
    }
    return sb.toString()
}

/**
 * Counts newlines plus one: empty text has 1 line, and "a\n" has 2 because the empty line after
 * the final newline counts.
 */
fun lineCountOf(text: String): Int {
    var n = 1
    for (c in text) if (c == '\n') n++
    return n
}

/** 0-based line index containing [offset]. */
fun lineIndexOfOffset(text: String, offset: Int): Int {
    // The offset is clamped into 0..length, so a stale selection past the end maps to the last
    // line instead of throwing.
    val safe = offset.coerceIn(0, text.length)
    var line = 0
    // Counts newlines strictly before the offset. The scan is linear and runs on every
    // recomposition through the caret readout.
    for (i in 0 until safe) if (text[i] == '\n') line++
    return line
}

/** 1-based column of [offset] within its line. */
fun columnOfOffset(text: String, offset: Int): Int {
    val safe = offset.coerceIn(0, text.length)
    var col = 0
    // Walks backwards from the character before the offset until a newline. For "ab\ncd" at offset
    // 4, only 'c' is counted, giving column 2.
    for (i in safe - 1 downTo 0) {
        if (text[i] == '\n') break
        col++
    }
    return col + 1
}

/** Non-overlapping [query] occurrences as ranges, at most [limit] of them. */
fun findEditorMatches(text: String, query: String, matchCase: Boolean = false, limit: Int = 10_000): List<IntRange> {
    // An empty query yields no ranges, which also disables navigation and replace buttons in the
    // search panel.
    if (query.isEmpty()) return emptyList()
    val out = ArrayList<IntRange>()
    var from = 0
    while (out.size < limit) {
        // Case-insensitive unless matchCase is set. The whole text is searched in one pass per
        // match starting at from.
        val i = text.indexOf(query, from, ignoreCase = !matchCase)
        if (i < 0) break
        out += i until i + query.length
        // Resuming after the match keeps results non-overlapping: "aa" in "aaa" yields only 0..1.
        from = i + query.length
    }
    return out
}

/** Replaces [matches] in order, skipping ranges that overlap a previous one or run past the end. */
fun replaceEditorMatches(text: String, matches: List<IntRange>, replacement: String): String {
    if (matches.isEmpty()) return text
    val sb = StringBuilder(text.length)
    var pos = 0
    for (r in matches) {
        // A range is applied only if it starts at or after the end of the last applied one and
        // ends inside the text. For "a-b-c" with ranges 1..1 and 3..3 and "+", the result is
        // "a+b+c".
        if (r.first >= pos && r.last < text.length) {
            sb.append(text, pos, r.first).append(replacement)
            pos = r.last + 1
        }
    }
    // Whatever follows the last applied match is copied unchanged.
    return sb.append(text, pos, text.length).toString()
}

// --- Composable ---

@Composable
fun TextEditorScreen(
    file: File,
    onExit: () -> Unit,
    modifier: Modifier = Modifier,
) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    val density = LocalDensity.current

    // Text, selection and composition are kept apart so searches and replacements can set the
    // selection without rebuilding the field value themselves.
    var text by remember { mutableStateOf("") }
    var selection by remember { mutableStateOf(TextRange.Zero) }
    var composition by remember { mutableStateOf<TextRange?>(null) }
    // The load effect sets loadState and lock; they decide what the body shows and whether the
    // field accepts edits.
    var loadState by remember { mutableStateOf(EditorLoadState.LOADING) }
    var lock by remember { mutableStateOf(EditorLock.NONE) }
    var charset by remember { mutableStateOf(EditorCharset.UTF8) }
    // Set only when the field reports a real text change or a replace runs, and cleared only after
    // a save whose text still matches.
    var dirty by remember { mutableStateOf(false) }
    var saving by remember { mutableStateOf(false) }
    var showDiscard by remember { mutableStateOf(false) }

    // Search state.
    var showSearch by remember { mutableStateOf(false) }
    var query by remember { mutableStateOf("") }
    var replacement by remember { mutableStateOf("") }
    var matchCase by remember { mutableStateOf(false) }
    // May briefly point past the end of matches after the text shrinks, until the effect keyed on
    // text resets it.
    var matchIndex by remember { mutableIntStateOf(0) }

    // Vertical scroll covers gutter and text together; horizontal scroll covers the text only.
    // viewportHeight comes from the body Box, viewportWidth from the text Box.
    val textHorizontalState = rememberScrollState()
    // One vertical state scrolls the gutter and the text together, so their rows never drift
    // apart.
    val scrollState = rememberScrollState()
    var viewportWidth by remember { mutableIntStateOf(0) }
    var viewportHeight by remember { mutableIntStateOf(0) }

    // The sp line height is converted to dp, then to px, so layout height, scroll maths and gutter
    // rows use the same size.
    val lineHeightDp = with(density) { EDITOR_LINE_HEIGHT_SP.sp.toDp() }
    val lineHeightPx = with(density) { lineHeightDp.toPx() }
    // Recounted only when text changes; it sizes the scrollable row and bounds the gutter.
    val lineCount = remember(text) { lineCountOf(text) }
    val caretLine = lineIndexOfOffset(text, selection.end)
    val caretColumn = columnOfOffset(text, selection.end)
    // Remembered on text, query and case flag, so typing in the editor or the search box
    // recomputes the list, capped at the default 10,000 ranges.
    val matches = remember(text, query, matchCase) { findEditorMatches(text, query, matchCase) }
    // Any lock except NONE makes the field read-only and disables save and replace.
    val readOnly = lock != EditorLock.NONE

    val mono = TextStyle(
        color = MaterialTheme.colorScheme.onBackground,
        fontSize = EDITOR_FONT_SIZE_SP.sp,
        fontFamily = FontFamily.Monospace,
        lineHeight = EDITOR_LINE_HEIGHT_SP.sp,
    )
    // Monospace glyph advance, used to keep the caret column in horizontal view.
    val textMeasurer = rememberTextMeasurer()
    // Measures one glyph of the monospace style; caret x is column index times this width, which
    // holds only because every glyph has the same advance.
    val charWidthPx = remember(mono) {
        textMeasurer.measure("0", style = mono).size.width.toFloat()
    }

    fun tryExit() {
        // Exit is ignored while a write is in flight, so the screen stays until the save result is
        // known.
        if (saving) return
        // Only unsaved edits to a writable file prompt the discard dialog; everything else exits
        // at once.
        if (dirty && !readOnly) showDiscard = true else onExit()
    }

    // Moves to the match [step] positions away (wrapping around) and selects it.
    fun gotoMatch(step: Int) {
        if (matches.isEmpty()) return
        // floorMod wraps both ways: with 5 matches at index 0, step -1 gives 4, and step 1 at
        // index 4 gives 0.
        matchIndex = Math.floorMod(matchIndex + step, matches.size)
        val m = matches[matchIndex]
        // The selection covers the whole match (range end is exclusive, hence last + 1), and the
        // scroll effect then brings it into view.
        selection = TextRange(m.first, m.last + 1); composition = TextRange.Zero
    }
    fun replaceCurrent() {
        if (readOnly) return
        val m = matches.getOrNull(matchIndex) ?: return
        val start = m.first
        // Replaces the single match at matchIndex, then puts the caret just after the inserted
        // text.
        text = text.replaceRange(start, m.last + 1, replacement)
        dirty = true; matchIndex = 0
        selection = TextRange(start + replacement.length); composition = TextRange.Zero
    }
    fun replaceAll() {
        if (readOnly || matches.isEmpty()) return
        // Searches again with no limit, so matches past the 10,000 shown in the list are replaced
        // too; the list only gates whether anything happens.
        text = replaceEditorMatches(text, findEditorMatches(text, query, matchCase, Int.MAX_VALUE), replacement)
        dirty = true; matchIndex = 0; selection = TextRange.Zero; composition = TextRange.Zero
    }
    fun save() {
        // Mirrors the save button's enabled condition, so a call from any other path cannot write
        // a locked, loading or already-saving buffer.
        if (readOnly || saving || loadState != EditorLoadState.READY) return
        val snapshot = text
        // Encoded on the calling thread from a snapshot, with the charset found at load. Tabs are
        // kept as loaded, so the written bytes contain tabs where tabs were.
        val bytes = snapshot.toByteArray(charset.charset)
        // Set before the coroutine starts, so a second tap in the same frame is rejected by the
        // guard above.
        saving = true
        scope.launch {
            val ok = withContext(Dispatchers.IO) {
                // Any exception from resolving or writing becomes a false result rather than
                // escaping the coroutine.
                runCatching { resolveEditorSaveTarget(file).writeBytes(bytes) }.isSuccess
            }
            saving = false
            if (ok) {
                // Edits typed while the write ran change text away from the snapshot, so the file
                // stays marked modified.
                if (text == snapshot) dirty = false
            } else {
                // Only failure shows a toast; a successful save just clears the modified marker.
                Toast.makeText(context, context.getString(R.string.fm_edit_save_failed, file.name), Toast.LENGTH_SHORT).show()
            }
        }
    }

    // Keyed on the file, so opening another file reruns the whole load.
    LaunchedEffect(file) {
        loadState = EditorLoadState.LOADING
        // The length check is cheap and rejects big files before any bytes are read.
        val size = withContext(Dispatchers.IO) { file.length() }
        // Files above the open cap go straight to TOO_LARGE, and text keeps its previous value.
        if (size > EDITOR_MAX_OPEN_BYTES) { loadState = EditorLoadState.TOO_LARGE; return@LaunchedEffect }
        val read = withContext(Dispatchers.IO) {
            // The capped read stays as a second guard for files whose length was under-reported or
            // that grew after the check.
            runCatching { file.inputStream().use { readCapped(it, EDITOR_MAX_OPEN_BYTES) } }
        }
        val bytes = read.getOrNull()
        if (bytes == null) {
            // A thrown exception means UNREADABLE; a null result without an exception came from
            // the cap, so TOO_LARGE.
            loadState = if (read.isFailure) EditorLoadState.UNREADABLE else EditorLoadState.TOO_LARGE
            return@LaunchedEffect
        }
        val decoded = decodeEditorText(bytes)
        text = decoded.text
        charset = decoded.charset
        // Binary, lossy, oversized or unwritable files open read-only.
        lock = when {
            editorIsBinary(bytes) -> EditorLock.BINARY
            decoded.lossy -> EditorLock.LOSSY
            bytes.size > EDITOR_MAX_EDIT_BYTES -> EditorLock.TOO_LARGE
            // Writability is checked on the opened path.
            !file.canWrite() -> EditorLock.PERMISSION
            else -> EditorLock.NONE
        }
        // The caret starts at offset 0, so the scroll effect shows the top of the file.
        selection = TextRange.Zero
        loadState = EditorLoadState.READY
    }

    // Keep the caret line in vertical view, and the caret/match column in horizontal
    // view when editing a long line (typing past the right edge, or jumping to a match).
    LaunchedEffect(text, selection.end, viewportHeight, viewportWidth) {
        // Until load finishes, text and line height don't describe any shown content, so nothing
        // is scrolled.
        if (loadState != EditorLoadState.READY) return@LaunchedEffect
        revealLine(scrollState, lineHeightPx, viewportHeight, lineIndexOfOffset(text, selection.end))
        // A width of zero means the text box is not laid out yet, so horizontal reveal waits for
        // its size change, which restarts this effect.
        if (viewportWidth <= 0 || charWidthPx <= 0f) return@LaunchedEffect
        val caretX = (columnOfOffset(text, selection.end) - 1) * charWidthPx
        val current = textHorizontalState.value
        val target = when {
            caretX < current -> caretX
            // Scrolls right just enough to show the caret glyph. With 16px glyphs at column 50
            // (caretX 784) and a 600px viewport at 0, the target is 200.
            caretX + charWidthPx > current + viewportWidth -> caretX + charWidthPx - viewportWidth
            else -> null
        }
        if (target != null) {
            // Clamped to the scroll range and skipped when unchanged, so scrollTo is not called
            // needlessly.
            val clamped = target.roundToInt().coerceIn(0, textHorizontalState.maxValue)
            if (clamped != current) textHorizontalState.scrollTo(clamped)
        }
    }
    // Select the first match when the query/case changes (non-empty query only).
    LaunchedEffect(query, matchCase) {
        // Clearing the query leaves the current selection and index as they are.
        if (query.isEmpty()) return@LaunchedEffect
        matchIndex = 0
        // Reads the matches computed in the same composition as the new query, so this is the
        // first match of the new search.
        val first = matches.firstOrNull() ?: return@LaunchedEffect
        selection = TextRange(first.first, first.last + 1)
        composition = TextRange.Zero
    }
    // Reset the match index when the text changes.
    LaunchedEffect(text) { matchIndex = 0 }

    // System back follows the same rules as the toolbar back arrow, including the discard prompt.
    BackHandler { tryExit() }

    if (showDiscard) {
        // Confirming calls onExit directly, dropping unsaved edits without writing.
        OutlinedAlertDialog(
            onDismissRequest = { showDiscard = false },
            confirmButton = { TextButton(onClick = onExit, modifier = Modifier.focusGlide(CircleShape)) { Text(stringResource(R.string.fm_edit_discard)) } },
            dismissButton = { TextButton(onClick = { showDiscard = false }, modifier = Modifier.focusGlide(CircleShape)) { Text(stringResource(R.string.action_cancel)) } },
            title = { Text(stringResource(R.string.fm_edit_discard_title)) },
            text = { Text(stringResource(R.string.fm_edit_discard_text, file.name)) },
        )
    }

    Column(modifier = modifier.fillMaxSize().background(MaterialTheme.colorScheme.background)) {
        // Top bar
        Row(
            modifier = Modifier.fillMaxWidth().background(MaterialTheme.colorScheme.surfaceContainer)
                .padding(horizontal = 8.dp, vertical = 6.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            IconButton(onClick = { tryExit() }, modifier = Modifier.focusGlide(CircleShape)) {
                Icon(Icons.AutoMirrored.Filled.ArrowBack, contentDescription = stringResource(R.string.fm_edit_close), tint = MaterialTheme.colorScheme.onSurfaceVariant)
            }
            Column(Modifier.weight(1f).padding(horizontal = 4.dp)) {
                Text(file.name, color = MaterialTheme.colorScheme.onBackground, fontSize = 14.sp, fontWeight = FontWeight.Medium, maxLines = 1, overflow = TextOverflow.Ellipsis)
                // The marker follows dirty, so it disappears after a save only when no edits
                // landed during the write.
                if (dirty) Text("• ${stringResource(R.string.fm_edit_modified)}", color = MaterialTheme.colorScheme.primary, fontSize = 11.sp, maxLines = 1)
            }
            // Only BINARY has its own label; every other lock is shown as read-only.
            if (loadState == EditorLoadState.READY && lock != EditorLock.NONE) {
                Text(
                    stringResource(if (lock == EditorLock.BINARY) R.string.fm_edit_binary else R.string.fm_edit_read_only),
                    color = MaterialTheme.colorScheme.onSurfaceVariant, fontSize = 10.sp, maxLines = 1,
                    modifier = Modifier.background(MaterialTheme.colorScheme.surfaceVariant, MaterialTheme.shapes.small).padding(horizontal = 6.dp, vertical = 2.dp),
                )
                Spacer(Modifier.width(6.dp))
            }
            // Search can be opened only once content is loaded, since matches are computed from
            // the loaded text.
            IconButton(onClick = { showSearch = !showSearch }, enabled = loadState == EditorLoadState.READY, modifier = Modifier.focusGlide(CircleShape)) {
                Icon(Icons.Filled.Search, contentDescription = stringResource(R.string.fm_edit_find), tint = if (showSearch) MaterialTheme.colorScheme.primary else MaterialTheme.colorScheme.onSurfaceVariant)
            }
            // Save stays disabled for clean, locked or saving buffers, the same conditions save
            // itself checks.
            IconButton(onClick = { save() }, enabled = loadState == EditorLoadState.READY && !readOnly && dirty && !saving, modifier = Modifier.focusGlide(CircleShape)) {
                Icon(Icons.Filled.Save, contentDescription = stringResource(R.string.fm_edit_save), tint = if (dirty) MaterialTheme.colorScheme.primary else MaterialTheme.colorScheme.outlineVariant)
            }
        }

        // Search panel
        if (showSearch && loadState == EditorLoadState.READY) {
            Column(
                modifier = Modifier.fillMaxWidth().background(MaterialTheme.colorScheme.surfaceContainer),
            ) {
                Row(Modifier.fillMaxWidth().padding(start = 8.dp, top = 4.dp, end = 4.dp), verticalAlignment = Alignment.CenterVertically) {
                    // Changing the query also resets the index here, before the query effect runs
                    // and selects the first match.
                    OutlinedTextField(value = query, onValueChange = { query = it; matchIndex = 0 }, singleLine = true, placeholder = { Text(stringResource(R.string.fm_edit_find)) }, keyboardOptions = KeyboardOptions(imeAction = ImeAction.Search), keyboardActions = KeyboardActions(onSearch = { gotoMatch(1) }), textStyle = MaterialTheme.typography.bodySmall, modifier = Modifier.weight(1f).focusGlide())
                    // "index/total" readout of the current match.
                    Text(
                        text = if (matches.isEmpty()) "0/${matches.size}" else "${minOf(matchIndex, matches.size - 1) + 1}/${matches.size}",
                        color = MaterialTheme.colorScheme.onSurfaceVariant, fontSize = 12.sp, maxLines = 1,
                        overflow = TextOverflow.Ellipsis,
                        modifier = Modifier.padding(horizontal = 6.dp).widthIn(min = 44.dp, max = 80.dp),
                    )
                    IconButton(onClick = { gotoMatch(-1) }, enabled = matches.isNotEmpty(), modifier = Modifier.focusGlide(CircleShape)) {
                        Icon(Icons.Filled.KeyboardArrowUp, contentDescription = stringResource(R.string.fm_edit_prev), tint = MaterialTheme.colorScheme.onSurfaceVariant)
                    }
                    IconButton(onClick = { gotoMatch(1) }, enabled = matches.isNotEmpty(), modifier = Modifier.focusGlide(CircleShape)) {
                        Icon(Icons.Filled.KeyboardArrowDown, contentDescription = stringResource(R.string.fm_edit_next), tint = MaterialTheme.colorScheme.onSurfaceVariant)
                    }
                    TextButton(onClick = { matchCase = !matchCase }, modifier = Modifier.focusGlide(CircleShape)) {
                        Text("Aa", color = if (matchCase) MaterialTheme.colorScheme.primary else MaterialTheme.colorScheme.onSurfaceVariant, fontSize = 13.sp)
                    }
                    IconButton(onClick = { showSearch = false }, modifier = Modifier.focusGlide(CircleShape)) {
                        Icon(Icons.Filled.Close, contentDescription = stringResource(R.string.action_cancel), tint = MaterialTheme.colorScheme.onSurfaceVariant)
                    }
                }
                Row(Modifier.fillMaxWidth().padding(start = 8.dp, top = 2.dp, end = 4.dp, bottom = 2.dp), verticalAlignment = Alignment.CenterVertically) {
                    OutlinedTextField(value = replacement, onValueChange = { replacement = it }, singleLine = true, placeholder = { Text(stringResource(R.string.fm_edit_replace)) }, textStyle = MaterialTheme.typography.bodySmall, modifier = Modifier.weight(1f).focusGlide())
                    // Both replace buttons stay disabled when the file is locked, matching the
                    // guards in the functions they call.
                    TextButton(onClick = { replaceCurrent() }, enabled = !readOnly && matches.isNotEmpty(), modifier = Modifier.focusGlide(CircleShape)) { Text(stringResource(R.string.fm_edit_replace_one)) }
                    TextButton(onClick = { replaceAll() }, enabled = !readOnly && matches.isNotEmpty(), modifier = Modifier.focusGlide(CircleShape)) { Text(stringResource(R.string.fm_edit_replace_all)) }
                }
            }
        }

        // Body
        Box(
            modifier = Modifier
                .weight(1f).fillMaxWidth()
                .onSizeChanged { viewportHeight = it.height },
            contentAlignment = Alignment.TopStart,
        ) {
            // The body follows loadState; the gutter and text field exist only once the file is
            // READY.
            when (loadState) {
                EditorLoadState.LOADING -> CircularProgressIndicator(Modifier.align(Alignment.Center))
                EditorLoadState.TOO_LARGE, EditorLoadState.UNREADABLE -> {
                    Column(
                        Modifier.align(Alignment.Center).padding(24.dp),
                        horizontalAlignment = Alignment.CenterHorizontally,
                    ) {
                        Text(
                            stringResource(
                                if (loadState == EditorLoadState.TOO_LARGE) R.string.fm_edit_too_large else R.string.fm_edit_open_failed,
                                if (loadState == EditorLoadState.TOO_LARGE) FileOps.formatBytes(context, file.length()) else file.name,
                            ),
                            color = MaterialTheme.colorScheme.onSurfaceVariant, fontSize = 14.sp, textAlign = TextAlign.Center,
                        )
                    }
                }
                EditorLoadState.READY -> {
                    Column(modifier = Modifier.fillMaxSize()
                        .verticalScroll(scrollState)) {
                        // Fixing the row height to lineCount line heights gives the vertical
                        // scroll a content height that the gutter and field both fill, even though
                        // the gutter composes only visible rows.
                        Row(
                            modifier = Modifier.fillMaxWidth().height(lineCount * lineHeightDp),
                        ) {
                            LineNumbers(
                                scrollState,
                                viewportHeight,
                                lineHeightDp,
                                lineHeightPx,
                                lineCount,
                                caretLine,
                                mono,
                                MaterialTheme.colorScheme.onSurfaceVariant,
                                MaterialTheme.colorScheme.primary,
                            )
                            // Horizontal scroll gives the field unbounded width, so lines never
                            // wrap and line i always sits at i line heights, which both revealLine
                            // and the gutter rely on.
                            Box(
                                Modifier.weight(1f)
                                    .onSizeChanged { viewportWidth = it.width }
                                    .horizontalScroll(textHorizontalState)
                            ) {
                                BasicTextField(
                                    value = TextFieldValue(text, selection, composition),
                                    onValueChange = {
                                        val changed = it.text != text
                                        text = it.text; selection = it.selection; composition = it.composition
                                        if (changed) dirty = true
                                    },
                                    modifier = Modifier.fillMaxHeight().focusGlide(),
                                    readOnly = readOnly,
                                    textStyle = mono,
                                    keyboardOptions = KeyboardOptions(
                                        capitalization = KeyboardCapitalization.None,
                                        keyboardType = KeyboardType.Text,
                                    ),
                                    cursorBrush = SolidColor(MaterialTheme.colorScheme.primary),
                                )
                            }
                        }
                    }
                }
            }
        }

        // Status bar: Ln/Col + encoding/size.
        if (loadState == EditorLoadState.READY) {
            Row(
                modifier = Modifier.fillMaxWidth().padding(horizontal = 12.dp, vertical = 4.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                // caretLine is 0-based and gets one added; caretColumn is already 1-based.
                Text(stringResource(R.string.fm_edit_position, caretLine + 1, caretColumn), color = MaterialTheme.colorScheme.onSurfaceVariant, fontSize = 12.sp, maxLines = 1)
                Spacer(Modifier.weight(1f))
                // The size shown is the file's length on disk, not the size of the unsaved text.
                Text("${charset.label}  •  ${FileOps.formatBytes(context, file.length())}", color = MaterialTheme.colorScheme.onSurfaceVariant, fontSize = 12.sp, maxLines = 1)
            }
        }
    }
}

/** Scrolls [scroll] minimally so [line] is wholly inside a [viewportHeight]-tall viewport. */
private suspend fun revealLine(
    scroll: ScrollState, lineHeightPx: Float, viewportHeight: Int, line: Int,
) {
    // Compares the line's pixel span to the visible window [top, top + viewportHeight).
    val top = scroll.value
    val lineTop = line * lineHeightPx
    val lineBottom = lineTop + lineHeightPx
    val target = when {
        lineTop < top -> lineTop
        lineBottom > top + viewportHeight -> lineBottom - viewportHeight
        else -> return
    }
    // Clamped to the scroll range; a scroll to the current value is skipped.
    val clamped = target.roundToInt().coerceIn(0, scroll.maxValue)
    if (clamped == top) return
    scroll.scrollTo(clamped)
}

/**
 * Composes only the line numbers in the visible window and pads above them so they line up with
 * the scrolled text. Reading scroll.value here recomposes the gutter as the view scrolls. With
 * 36px lines, scroll 720 and a 1000px viewport, it draws numbers 21 to 48. lineCount is at least
 * 1, so the ranges used for coerceIn are never empty.
 */
@Composable
private fun LineNumbers(
    scroll: ScrollState,
    viewportHeight: Int,
    lineHeight: Dp,
    lineHeightPx: Float,
    lineCount: Int,
    currentLine: Int,
    style: TextStyle,
    color: Color,
    currentColor: Color,
    modifier: Modifier = Modifier,
) {
    val first = (scroll.value / lineHeightPx).toInt().coerceIn(0, lineCount - 1)
    // The last index is coerced to be at least first, so a zero-height viewport still draws one
    // number.
    val last = ((scroll.value + viewportHeight) / lineHeightPx).toInt().coerceIn(first, lineCount - 1)
    Column(
        modifier = modifier
            .width(IntrinsicSize.Min)
            .padding(top = lineHeight * first), // only visible numbers are composed; pad down to the first one
        horizontalAlignment = Alignment.End,
    ) {
        // Each row is exactly one line height tall and right-aligned, so digits line up as the
        // number of digits grows.
        for (i in first..last) {
            Text(
                text = (i + 1).toString(),
                color = if (i == currentLine) currentColor else color,
                style = style,
                textAlign = TextAlign.End,
                maxLines = 1,
                modifier = Modifier
                    .fillMaxWidth()
                    .height(lineHeight),
            )
        }
    }
}
