package com.taldevik.launcher.ui

import android.os.Bundle
import android.os.SystemClock
import android.view.MotionEvent
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import com.taldevik.launcher.core.AppUiPrefs

/**
 * The panel screen: the launcher's second display. It shows the front end's published rail
 * ([DualScreenPanel.model]) and, while a field on the main screen asks for it, a real text field
 * with its keyboard ([DualScreenPanel.typing]). Only the instance [DualScreenPanel] launched may
 * live; any other finishes at once.
 */
class DualScreenActivity : ComponentActivity() {
    /** When the last touch went down on this screen (uptime ms); 0 before any. */
    private var touchedAt = 0L
    /** True while a finger is down on this screen. */
    private var touching = false

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        if (!DualScreenPanel.attach(this)) {
            finishAndRemoveTask()
            return
        }
        setContent {
            TaldeVikTheme(scale = AppUiPrefs.scale(this)) {
                val typing = DualScreenPanel.typing
                if (typing != null && DualScreenPanel.typingShown) {
                    TypingPanel(
                        typing,
                        modifier = Modifier.fillMaxSize().background(MaterialTheme.colorScheme.background),
                        onCancel = {
                            DualScreenPanel.hideTyping()
                            DualScreenPanel.returnFocus(this, fromPanel = true)
                        },
                    ) {
                        DualScreenPanel.finishTyping()
                        DualScreenPanel.returnFocus(this, fromPanel = true)
                    }
                } else {
                    DualScreenPanel.model?.let { DualPanelRail(it) }
                }
            }
        }
    }

    override fun dispatchTouchEvent(ev: MotionEvent): Boolean {
        when (ev.actionMasked) {
            MotionEvent.ACTION_DOWN -> {
                touching = true
                touchedAt = SystemClock.uptimeMillis()
            }
            MotionEvent.ACTION_UP, MotionEvent.ACTION_CANCEL -> touching = false
        }
        return super.dispatchTouchEvent(ev)
    }

    override fun onWindowFocusChanged(hasFocus: Boolean) {
        super.onWindowFocusChanged(hasFocus)
        // Focus this screen took without a touch of its own (or a keyboard it shows) goes back to
        // the owning task, so the game or front end keeps its input.
        if (hasFocus && DualScreenPanel.typing == null &&
            !DualScreenPanel.tookFocus(touching, touchedAt, SystemClock.uptimeMillis())
        ) {
            DualScreenPanel.reclaimFocus(this)
        }
    }

    override fun onDestroy() {
        DualScreenPanel.detach(this)
        super.onDestroy()
    }
}

/** The front end's rail on the panel screen: one row per entry, the picked one highlighted. */
@Composable
private fun DualPanelRail(model: DualPanelModel) {
    val c = MaterialTheme.colorScheme
    Column(
        Modifier.fillMaxSize().background(c.background).verticalScroll(rememberScrollState()).padding(12.dp),
        verticalArrangement = Arrangement.spacedBy(6.dp),
    ) {
        model.entries.forEach { entry ->
            val key = entry.key
            val picked = key == model.selected
            Row(
                Modifier
                    .fillMaxWidth()
                    .clip(RoundedCornerShape(12.dp))
                    .background(if (picked) c.primaryContainer else c.surface)
                    .clickable { model.onSelect(key) }
                    .testTag("dual-rail-$key")
                    .padding(horizontal = 16.dp, vertical = 12.dp),
                verticalAlignment = Alignment.CenterVertically,
                horizontalArrangement = Arrangement.spacedBy(12.dp),
            ) {
                Icon(entry.icon, null, Modifier.size(24.dp), if (picked) c.onPrimaryContainer else c.onSurface)
                Text(stringResource(entry.label), color = if (picked) c.onPrimaryContainer else c.onSurface)
            }
        }
    }
}
