package com.taldevik.launcher

import android.view.SurfaceHolder
import androidx.activity.ComponentActivity
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.key
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.viewinterop.AndroidView
import com.taldevik.launcher.hud.TaldeVikHudHost
import com.taldevik.launcher.input.InputSurfaceStyle
import com.taldevik.launcher.input.PadBridge
import com.taldevik.launcher.input.SecondScreenMode
import com.taldevik.launcher.session.BottomDesktop
import com.taldevik.launcher.session.SessionPrefs
import com.taldevik.launcher.session.SessionState
import com.taldevik.launcher.session.xr.XrMenuHost
import com.taldevik.launcher.ui.AgentPetHost
import com.taldevik.launcher.ui.BarExtra
import com.taldevik.launcher.ui.BarTabs
import com.taldevik.launcher.ui.BottomBarModel
import com.taldevik.launcher.ui.BottomDashboard
import com.taldevik.launcher.ui.BottomDesktopPanel
import com.taldevik.launcher.ui.BottomScreenBar
import com.taldevik.launcher.ui.BottomSessionPanel
import com.taldevik.launcher.ui.InputSurfaceView
import com.taldevik.launcher.ui.SessionBottomStrip
import com.taldevik.launcher.ui.SessionBottomTab
import com.taldevik.launcher.ui.SessionTerminalPanel
import com.taldevik.launcher.ui.deckPanelTabs

class SessionActivity : ComponentActivity(), SurfaceHolder.Callback, AgentPetHost, XrMenuHost {

  companion object

  lateinit var hud: TaldeVikHudHost

  var padBridge: PadBridge? = null

  /** The input surface currently shown in the swapped top panel. */
  private var swappedInputSurface: InputSurfaceView? = null

  @Composable
  fun SwappedTopPanel() {
    val pages = bottomPages()
    // Each callback is remembered per activity so the same lambda instance is reused on every
    // recomposition instead of being rebuilt.
    val putOnBottom = remember(this) { { putGameOnBottom(false) } }
    val steam = SessionState.mode == "steam"
    val openDrawer = remember(this) { { setDrawerOpen(true) } }
    val keyboardExtra = BarExtra(
      label = getString(R.string.second_show_keyboard),
      icon = R.drawable.ic_bottom_keyboard,
      onClick = remember(this) { { togglePrimaryKeyboard() } },
    )
    // Read once so the key and the factory below see the same layout.
    val inputLayout = secondaryInputLayout

    // Bottom bar for the swapped panel with the given label, extra buttons and tabs.
    fun bar(label: String?, extras: List<BarExtra> = emptyList(), tabs: BarTabs? = null): BottomBarModel =
      BottomBarModel(
        label = label,
        extras = extras,
        tabs = tabs,
        steam = steam,
        onDrawer = openDrawer,
        onSwap = putOnBottom,
      )

    Box(
      modifier = Modifier.fillMaxSize().background(Color.Black).pointerInput(Unit) {
        // Swallows touches that land on the panel itself.
        awaitPointerEventScope { while (true) awaitPointerEvent() }
      },
      contentAlignment = Alignment.TopStart,
    ) {
      when {
        // If the desktop is not available, this branch is skipped and a later branch handles the
        // desktop mode.
        secondScreenMode == SecondScreenMode.DESKTOP && BottomDesktop.available() -> AndroidView(
          factory = { context ->
            BottomDesktopPanel(context, bar(getString(SecondScreenMode.DESKTOP.label)))
          },
          modifier = Modifier.fillMaxSize(),
        )

        // Deck controls are shown only when a deck pad is present; otherwise a later branch
        // handles the mode.
        secondScreenMode.controls && (secondScreenMode != SecondScreenMode.DECK_CONTROLS || SessionState.deckPad) ->
          Column(
            modifier = Modifier.fillMaxSize(),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start,
          ) {
            when (secondScreenMode) {
              SecondScreenMode.KEYBOARD_TRACKPAD -> BottomScreenBar(
                model = bar(getString(SecondScreenMode.KEYBOARD_TRACKPAD.label), listOf(keyboardExtra)),
              )

              SecondScreenMode.DECK_CONTROLS -> {
                val label = getString(SecondScreenMode.DECK_CONTROLS.label)
                val context = this@SessionActivity
                // The chosen deck panel is read from prefs on each recomposition.
                val panel = SessionPrefs.deckPanel(context)
                BottomScreenBar(
                  model = bar(label, tabs = deckPanelTabs(context, panel, ::switchDeckPanel)),
                )
              }

              else -> BottomScreenBar(
                model = bar(getString(secondScreenMode.label)),
              )
            }
            // AndroidView runs its factory only once, so the layout's elements and style are fixed
            // at construction; keying on the layout throws the view away and builds a new one
            // whenever the layout changes.
            key(inputLayout) {
              AndroidView(
                factory = {
                  InputSurfaceView(
                    context = it, bridge = padBridge, elements = inputLayout?.elements.orEmpty(),
                    style = inputLayout?.style ?: InputSurfaceStyle(),
                  ).also {
                    // Opacity is applied only when the view is created, not on later
                    // recompositions.
                    it.alpha = onScreenOpacityAlpha()
                    swappedInputSurface = it
                  }
                },
                modifier = Modifier.fillMaxWidth().weight(1f),
                onRelease = { if (swappedInputSurface == it) swappedInputSurface = null },
              )
            }
          }

        secondScreenMode == SecondScreenMode.TERMINAL -> Column(
          modifier = Modifier.fillMaxSize(),
          verticalArrangement = Arrangement.Top,
          horizontalAlignment = Alignment.Start,
        ) {
          // Holds the view built by the factory so the keyboard button can reach it; until the
          // factory runs it is null and the button does nothing.
          var terminalPanel by remember { mutableStateOf<SessionTerminalPanel?>(null) }
          BottomScreenBar(
            model = bar(
              getString(SecondScreenMode.TERMINAL.label),
              listOf(
                BarExtra(
                  label = getString(R.string.drawer_keyboard),
                  icon = R.drawable.ic_bottom_keyboard,
                  onClick = { terminalPanel?.showKeyboard() },
                ),
              ),
            ),
          )
          AndroidView(
            factory = {
              SessionTerminalPanel(it).also {
                terminalPanel = it
              }
            },
            modifier = Modifier.fillMaxWidth().weight(1f),
          )
        }

        secondScreenMode.sessionPanel -> Column(
          modifier = Modifier.fillMaxSize(),
          verticalArrangement = Arrangement.Top,
          horizontalAlignment = Alignment.Start,
        ) {
          BottomScreenBar(
            model = bar(getString(secondScreenMode.label)),
          )
          Box(modifier = Modifier.fillMaxWidth().weight(1f), contentAlignment = Alignment.TopStart) {
            BottomSessionPanel(surface = secondScreenMode, actions = bottomActions())
          }
        }

        else -> if (pages.isEmpty()) {
          BottomScreenBar(
            model = bar(null),
          )
        } else BottomDashboard(
          pages = pages,
          picked = SessionBottomTab.picked(SessionState.sessionId),
          onPick = { page ->
            SessionBottomTab.pick(SessionState.sessionId, page)
            bottomGameKey()?.let { SessionPrefs.setGameBottomPage(this@SessionActivity, it, page) }
          },
          model = bar(getString(R.string.second_mode_dashboard)),
          started = gameStarts,
          initial = { bottomGameKey()?.let { SessionPrefs.gameBottomPage(this@SessionActivity, it) } },
          strip = { page ->
            SessionBottomStrip(page, { if (::hud.isInitialized) hud.liveFps else null })
          },
        )
      }
    }
  }
}
