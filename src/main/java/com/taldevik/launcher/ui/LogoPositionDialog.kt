/*
 * Lets the user place a logo over its background art by choosing an anchor and a width percentage,
 * with a live preview, and stores the result through the target. The pin label and summary helpers
 * turn a stored value into text. The summary falls back to a default label when nothing is stored.
 * The dialog keeps pin and size as local state, seeded from the stored value or the default, and
 * draws a 16:9 preview from them. Save and Reset both go through one writer that calls the
 * target's setPosition off the main thread. Success calls onStartFresh and then closes the dialog;
 * failure shows an error line and leaves it open.
 */
package com.taldevik.launcher.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Slider
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import coil.compose.AsyncImage
import com.taldevik.launcher.R
import com.taldevik.launcher.frontend.LogoPosition
import java.io.File
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/** The label of a logo anchor. */
@Composable
internal fun logoPinLabel(pin: LogoPosition.Pin): String = stringResource(
    when (pin) {
        // This `when` is used as a value and has no else branch, so adding a Pin entry stops
        // compilation here until that entry gets a label.
        LogoPosition.Pin.UPPER_LEFT -> R.string.logo_pos_upper_left
        LogoPosition.Pin.UPPER_CENTER -> R.string.logo_pos_upper_center
        LogoPosition.Pin.CENTER -> R.string.logo_pos_center
        LogoPosition.Pin.BOTTOM_LEFT -> R.string.logo_pos_bottom_left
        LogoPosition.Pin.BOTTOM_CENTER -> R.string.logo_pos_bottom_center
    },
)

/** "Bottom left · 50%", or the default label when no position is stored. */
@Composable
internal fun logoPositionSummary(value: LogoPosition.Value?): String =
    if (value == null) stringResource(R.string.logo_pos_default)
    else "${logoPinLabel(value.pin)} · ${value.widthPct}%"

/**
 * Places the [foreground] logo over the [background] art of [target]: an anchor and a size,
 * previewed live. Save writes the position and reports it through [onStartFresh]; Reset clears
 * it; [onReset] closes the whole editor and [onDismiss] just this page.
 */
@Composable
internal fun LogoPositionDialog(
    target: ArtTarget?,
    background: File?,
    foreground: File?,
    initialValue: LogoPosition.Value?,
    onDismiss: () -> Unit,
    onReset: () -> Unit,
    onStartFresh: () -> Unit,
) {
    val app = LocalContext.current.applicationContext
    val colors = MaterialTheme.colorScheme
    val scope = rememberCoroutineScope()
    val shown = rememberShown(onDismiss)
    // Closing only sets the shown state's target to false and never calls onDismiss itself;
    // remember(shown) keeps the same lambda for as long as the same shown object is passed in.
    val close: () -> Unit = remember(shown) { { shown.targetState = false } }
    // pin and size are seeded once, because the remember calls have no keys, so a later change to
    // initialValue does not reset what the user has picked.
    val start = initialValue ?: LogoPosition.DEFAULT
    var pin by remember { mutableStateOf(start.pin) }
    // Size is kept as a Float for the Slider and truncated on Save, so 47.8 is stored as 47.
    var size by remember { mutableStateOf(start.widthPct.toFloat()) }
    var failed by remember { mutableStateOf(false) }
    // With a null target the writer does nothing: no error appears and the dialog stays open.
    val write: (LogoPosition.Value?) -> Unit = { value ->
        val t = target
        if (t != null) scope.launch {
            // An exception thrown by setPosition is caught and treated the same as a false result,
            // so both set failed.
            val ok = withContext(Dispatchers.IO) { runCatching { t.setPosition(app, value) }.getOrDefault(false) }
            failed = !ok
            // onStartFresh runs before close, so the new position is reported while the dialog is
            // still shown.
            if (ok) {
                onStartFresh()
                close()
            }
        }
    }
    AppDialog(shown, close, "logoPosition", false, width = 460.dp) {
        // The title's close button hides this page and also calls onReset, which closes the whole
        // editor.
        DialogTitleRow(title = stringResource(R.string.art_adjust_logo), onClose = { close(); onReset() })
        // The preview: the background with the logo at its anchor and size.
        BoxWithConstraints(
            Modifier.fillMaxWidth().aspectRatio(16f / 9f).clip(RoundedCornerShape(10.dp))
                .background(colors.surfaceVariant).testTag("logo-position-preview"),
        ) {
            // With no background file, the preview shows only the surfaceVariant fill.
            if (background != null) {
                AsyncImage(model = background, contentDescription = null, contentScale = ContentScale.Crop,
                    modifier = Modifier.matchParentSize())
            }
            // Start and End alignments follow layout direction, so the left pins land on the right
            // in right-to-left layouts.
            val align = when (pin) {
                LogoPosition.Pin.UPPER_LEFT -> Alignment.TopStart
                LogoPosition.Pin.UPPER_CENTER -> Alignment.TopCenter
                LogoPosition.Pin.CENTER -> Alignment.Center
                LogoPosition.Pin.BOTTOM_LEFT -> Alignment.BottomStart
                LogoPosition.Pin.BOTTOM_CENTER -> Alignment.BottomCenter
            }
            if (foreground != null) {
                // The same percentage scales both sides of the preview box, and Fit keeps the
                // logo's aspect inside it. For example, 50% of a 400×225 dp preview gives a
                // 200×112.5 dp box, with the 8 dp padding outside that box.
                AsyncImage(
                    model = foreground, contentDescription = null, contentScale = ContentScale.Fit,
                    modifier = Modifier.align(align).padding(8.dp)
                        .size(maxWidth * (size / 100f), maxHeight * (size / 100f)),
                )
            } else {
                Text(stringResource(R.string.logo_pos_no_logo), color = colors.onSurfaceVariant, fontSize = 12.sp,
                    modifier = Modifier.align(Alignment.Center))
            }
        }
        Text(stringResource(R.string.logo_pos_position), color = colors.onSurfaceVariant, fontSize = 12.sp)
        Row(horizontalArrangement = Arrangement.spacedBy(6.dp)) {
            // There is one equal-width choice per Pin entry, in declaration order.
            LogoPosition.Pin.entries.forEach { p ->
                StepChoice(logoPinLabel(p), Modifier.weight(1f), selected = p == pin) { pin = p }
            }
        }
        // The label shows the truncated percentage, which is the value Save will store.
        Text(stringResource(R.string.logo_pos_size) + " · ${size.toInt()}%", color = colors.onSurfaceVariant, fontSize = 12.sp)
        // The slider has no steps, so it moves through fractional values between MIN_PCT and
        // MAX_PCT.
        Slider(
            value = size,
            onValueChange = { size = it },
            valueRange = LogoPosition.MIN_PCT.toFloat()..LogoPosition.MAX_PCT.toFloat(),
        )
        // The error line stays visible until a later write succeeds and the dialog closes.
        if (failed) Text(stringResource(R.string.logo_pos_failed), color = colors.error, fontSize = 12.sp)
        Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(8.dp, Alignment.End)) {
            // Reset writes null, which clears the stored position; after that the summary shows
            // the default label.
            SecondaryButton(stringResource(R.string.logo_pos_reset), compact = true, onClick = { write(null) })
            PrimaryButton(
                stringResource(R.string.logo_pos_save), compact = true,
                onClick = { write(LogoPosition.sized(pin, size.toInt())) },
            )
        }
    }
}
