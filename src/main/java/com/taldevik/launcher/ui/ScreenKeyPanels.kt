/*
 * Panels for on-screen keys: a key-code picker, a per-key editor and a saved-layouts dialog. The
 * caller owns every value. The editor and the layouts panel show what they are given and send each
 * change out through a callback at once. The editor keeps only a local copy of the key's text. The
 * layouts dialog closes through `rememberShown`, so `onClose` runs only after its exit animation.
 * Clipboard text is the exchange format for import and export.
 */
package com.taldevik.launcher.ui

import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Slider
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.onFocusChanged
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.taldevik.launcher.R
import com.taldevik.launcher.input.pcKeyLabel
import kotlin.math.roundToInt

/**
 * Picks the key codes of a screen key: [current] is preselected, and [onPick] gets the chosen
 * codes (empty clears a binding that had codes). [onDismiss] closes without a change.
 */
@Composable
fun ScreenKeyPicker(onDismiss: () -> Unit, onPick: (List<Int>) -> Unit, current: List<Int>) {
    // `allowEmpty` is true only when the key already has codes: current = [] gives false, and a
    // bound key gives true, so an existing binding may be cleared.
    KeyCombinationPicker(
        onDismiss = onDismiss,
        onAdd = onPick,
        initial = current,
        allowEmpty = current.isNotEmpty(),
        title = stringResource(R.string.screen_keys),
    )
}

/** The arrows of the four direction slots of a screen key, in slot order. */
private val DIRECTIONS = listOf("↑", "→", "↓", "←")

/** The shapes a screen key can take, by shape number. */
private val SHAPES = listOf("▢", "◯", "▭")

/**
 * The editor of one screen key ([codes]): size, opacity, shape, toggle, labels, its own text and
 * image, its binding and direction slots, removal. Each change goes out through its callback at
 * once. The panel sits at the top of the screen when the key ([y], a fraction of the key layer's
 * height) is in the lower half, else at the bottom. [onTextFocus]/[onTextBlur] follow the text field's focus.
 */
@Composable
fun ScreenKeyEditor(
    codes: List<Int>,
    y: Float,
    size: Int,
    opacity: Float,
    shape: Int,
    toggle: Boolean,
    labels: Boolean,
    text: String,
    hasImage: Boolean,
    onSize: (Int) -> Unit,
    onOpacity: (Float) -> Unit,
    onShape: (Int) -> Unit,
    onToggle: (Boolean) -> Unit,
    onLabels: (Boolean) -> Unit,
    onText: (String) -> Unit,
    onImage: (String) -> Unit,
    onClearImage: () -> Unit,
    onBind: () -> Unit,
    onTextFocus: () -> Unit,
    onTextBlur: () -> Unit,
    onDirection: (Int) -> Unit,
    onRemove: () -> Unit,
    onClose: () -> Unit,
) {
    // Used to turn key codes into labels for the title and the direction buttons.
    val context = LocalContext.current
    val host = rememberMenuHost()
    // `GetContent` returns null when the user backs out, and then nothing is sent. A picked image
    // goes out as its URI string.
    val pickImage = rememberLauncherForActivityResult(ActivityResultContracts.GetContent()) { uri ->
        if (uri != null) onImage(uri.toString())
    }
    // This local copy of the text is keyed on `codes`, so it resets when another key is edited.
    // Typing updates it at once, without waiting for the caller to pass the new `text` back. A new
    // `text` for the same codes does not reset it.
    var label by remember(codes) { mutableStateOf(text) }
    Box(Modifier.fillMaxSize()) {
        // y is the key's centre as a fraction of the key layer's height.
        val lower = y > 0.5f
        // The outer padding is a margin outside the background. The inner padding comes after
        // `verticalScroll`, so it scrolls with the controls.
        Column(
            Modifier
                .align(if (lower) Alignment.TopCenter else Alignment.BottomCenter)
                .widthIn(max = 560.dp)
                .fillMaxWidth()
                .padding(12.dp)
                .background(MaterialTheme.colorScheme.surface.copy(alpha = 0.95f), RoundedCornerShape(16.dp))
                .verticalScroll(rememberScrollState())
                .padding(12.dp)
                .testTag("screen-key-editor"),
            verticalArrangement = Arrangement.spacedBy(6.dp),
        ) {
            // All codes joined, so a two-code key titles as its two labels separated by " + ".
            DialogTitleRow(codes.joinToString(" + ") { pcKeyLabel(context, it) }, onClose)
            Text(stringResource(R.string.screen_key_size, size), fontSize = 13.sp)
            // The slider is continuous over 24 to 240, and each step is rounded before it goes
            // out: a drag at 57.6 sends 58.
            Slider(size.toFloat(), { onSize(it.roundToInt()) }, valueRange = 24f..240f)
            // Shown as a whole percent: 0.35 reads as 35.
            Text(stringResource(R.string.screen_key_opacity, (opacity * 100).roundToInt()), fontSize = 13.sp)
            // The lower bound of 0.1 keeps this slider from making a key fully transparent.
            Slider(opacity, onOpacity, valueRange = 0.1f..1f)
            Row(horizontalArrangement = Arrangement.spacedBy(6.dp), verticalAlignment = Alignment.CenterVertically) {
                // The list index is the shape number. The current shape is drawn as the primary
                // button; a number outside 0..2 highlights none.
                SHAPES.forEachIndexed { index, glyph ->
                    if (index == shape) {
                        PrimaryButton(glyph, compact = true) { onShape(index) }
                    } else {
                        SecondaryButton(glyph, compact = true) { onShape(index) }
                    }
                }
            }
            ToggleRow(host, "screen-key-toggle", stringResource(R.string.screen_key_toggle), checked = toggle, onChange = onToggle)
            ToggleRow(host, "screen-key-labels", stringResource(R.string.screen_key_labels), checked = labels, onChange = onLabels)
            // Each keystroke goes to `onText` as well as to the local copy. Focus gain and loss go
            // to `onTextFocus` and `onTextBlur`.
            OutlinedTextField(
                value = label,
                onValueChange = {
                    label = it
                    onText(it)
                },
                label = { Text(stringResource(R.string.screen_key_text)) },
                singleLine = true,
                modifier = Modifier.fillMaxWidth().onFocusChanged { if (it.isFocused) onTextFocus() else onTextBlur() },
            )
            Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.CenterVertically) {
                SecondaryButton(stringResource(R.string.screen_key_image), compact = true) { pickImage.launch("image/*") }
                // Clearing is offered only when the key has an image.
                if (hasImage) SecondaryButton(stringResource(R.string.screen_key_image_clear), compact = true, onClick = onClearImage)
                SecondaryButton(stringResource(R.string.screen_key_bind), compact = true, onClick = onBind)
            }
            Row(horizontalArrangement = Arrangement.spacedBy(6.dp), verticalAlignment = Alignment.CenterVertically) {
                Text(stringResource(R.string.screen_key_directions), fontSize = 13.sp, modifier = Modifier.weight(1f))
                // Slot `dir` reads `codes[dir]`; a missing index or a code of 0 counts as unbound
                // and shows the bare arrow. For example, codes = [19, 0] labels up and leaves
                // right plain.
                DIRECTIONS.forEachIndexed { dir, arrow ->
                    val bound = codes.getOrNull(dir)?.takeIf { it != 0 }?.let { pcKeyLabel(context, it) }
                    SecondaryButton(if (bound != null) "$arrow $bound" else arrow, compact = true) { onDirection(dir) }
                }
            }
            Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.End) {
                // Removal is the only control drawn with the danger style, set apart at the end of
                // the panel.
                PrimaryButton(stringResource(R.string.screen_key_remove), compact = true, danger = true, onClick = onRemove)
            }
        }
    }
}

/**
 * The saved screen-key layouts ([names]): save the current keys under a name, load or delete one,
 * import a layout from the clipboard text and copy the current one out ([onExport] gives its
 * text). [onClose] closes the panel.
 */
@Composable
fun ScreenLayoutPanel(
    names: List<String>,
    onSave: (String) -> Unit,
    onLoad: (String) -> Unit,
    onDelete: (String) -> Unit,
    onImport: (String) -> Unit,
    onExport: () -> String,
    onClose: () -> Unit,
) {
    val context = LocalContext.current
    // The name being typed for a new layout; it starts empty on each opening.
    var name by remember { mutableStateOf("") }
    // `onClose` is passed as the end callback, so it runs after the exit animation, not when
    // `close` sets the target.
    val s = rememberShown(onClose)
    val close = { s.targetState = false }
    // Looked up once per composition lifetime and reused by import and export.
    val clipboard = remember { context.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager }
    AppDialog(s, close, "screenLayouts") {
        DialogTitleRow(stringResource(R.string.screen_layouts), close)
        Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            OutlinedTextField(
                value = name,
                onValueChange = { name = it },
                singleLine = true,
                label = { Text(stringResource(R.string.screen_layout_name)) },
                modifier = Modifier.weight(1f),
            )
            // Enabled only for a non-blank name. The trimmed name is saved, so "  race " is saved
            // as "race", and the field then empties. A name that already exists is passed on
            // unchanged.
            PrimaryButton(stringResource(R.string.screen_layout_save), enabled = name.isNotBlank()) {
                onSave(name.trim())
                name = ""
            }
        }
        // Shown in place of the list when no layouts are saved.
        if (names.isEmpty()) Note(stringResource(R.string.screen_layouts_none))
        // Each row's buttons pass that row's saved name to their callbacks.
        for (saved in names) {
            Row(
                Modifier.fillMaxWidth().padding(vertical = 2.dp),
                verticalAlignment = Alignment.CenterVertically,
                horizontalArrangement = Arrangement.spacedBy(8.dp),
            ) {
                Text(saved, fontSize = 15.sp, fontWeight = FontWeight.Medium, modifier = Modifier.weight(1f))
                SecondaryButton(stringResource(R.string.screen_layout_load), compact = true) { onLoad(saved) }
                SecondaryButton(stringResource(R.string.screen_layout_delete), compact = true) { onDelete(saved) }
            }
        }
        Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(8.dp, Alignment.End)) {
            SecondaryButton(stringResource(R.string.screen_layout_import)) {
                // Each step returns null on a missing clip, a clip with no items or an item with
                // no text, and then nothing is imported. `coerceToText` also turns URI or intent
                // items into text.
                val text = clipboard.primaryClip?.takeIf { it.itemCount > 0 }?.getItemAt(0)?.coerceToText(context)?.toString()
                // Blank clipboard text is ignored rather than imported as an empty layout.
                if (!text.isNullOrBlank()) onImport(text)
            }
            SecondaryButton(stringResource(R.string.screen_layout_export)) {
                // `onExport` is called at tap time, so the clipboard gets the layout as it stands
                // then, as plain text labelled "layout".
                clipboard.setPrimaryClip(ClipData.newPlainText("layout", onExport()))
            }
        }
    }
}
