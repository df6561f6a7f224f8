package com.taldevik.launcher.ui

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.AutoAwesome
import androidx.compose.material.icons.outlined.EmojiEvents
import androidx.compose.material.icons.outlined.Gamepad
import androidx.compose.material.icons.outlined.Insights
import androidx.compose.material.icons.outlined.MoreHoriz
import androidx.compose.material.icons.outlined.Monitor
import androidx.compose.material.icons.outlined.Palette
import androidx.compose.material.icons.outlined.Settings
import androidx.compose.material.icons.outlined.SmartToy
import androidx.compose.material.icons.outlined.SportsEsports
import androidx.compose.material.icons.outlined.ViewInAr
import androidx.compose.material.icons.outlined.Visibility
import androidx.compose.ui.graphics.vector.ImageVector
import com.taldevik.launcher.R

/** The tabs of the live-session bottom drawer. The order they are shown in comes from
 *  [DrawerPages] ([sessionDrawerPages]).
 *
 *  [firstControl] is the first focusable control on each page. ACHIEVEMENTS and AGENT are only
 *  offered when available ([offeredDrawerPages]); tabs placed after MORE go into its sub-menu
 *  ([inMore]). */
internal enum class SessionDrawerPage(val firstControl: String) {
  /**
   * Declaration order is not display order; DrawerPages decides that, including which tabs land
   * after MORE.
   */
  CONTROLLER("section-controller-input"),
  HUD("section-performance-pacing"),
  FRAMEGEN("fg"),
  DISPLAY("section-display"),
  EFFECTS("section-effects-look"),
  GAMES("section-game-profile"),
  VR("section-vr-steamvr"),
  // Opened from the glasses corner button; the glasses settings groups.
  GLASSES("glasses-game"),
  SESSION("pause"),
  MORE("more-edit"),
  // Only offered when the session has achievements.
  ACHIEVEMENTS("achievements"),
  // Only offered when the agent tab is available (by default [AgentTab.shown]).
  AGENT("agent-input"),
  ;

  /** The tab's label. */
  val title: Int
    get() = when (this) {
      CONTROLLER -> R.string.drawer_page_controller
      HUD -> R.string.drawer_page_hud
      FRAMEGEN -> R.string.drawer_page_framegen
      DISPLAY -> R.string.drawer_page_display
      EFFECTS -> R.string.drawer_page_effects
      GAMES -> R.string.drawer_page_games
      VR -> R.string.drawer_page_vr
      GLASSES -> R.string.drawer_page_glasses
      SESSION -> R.string.drawer_page_settings
      MORE -> R.string.drawer_page_more
      ACHIEVEMENTS -> R.string.drawer_page_achievements
      AGENT -> R.string.drawer_page_agent
    }

  /** The tab's icon. */
  val icon: ImageVector
    get() = when (this) {
      CONTROLLER -> Icons.Outlined.SportsEsports
      HUD -> Icons.Outlined.Insights
      FRAMEGEN -> Icons.Outlined.AutoAwesome
      DISPLAY -> Icons.Outlined.Monitor
      EFFECTS -> Icons.Outlined.Palette
      GAMES -> Icons.Outlined.Gamepad
      VR -> Icons.Outlined.ViewInAr
      GLASSES -> Icons.Outlined.Visibility
      SESSION -> Icons.Outlined.Settings
      MORE -> Icons.Outlined.MoreHoriz
      ACHIEVEMENTS -> Icons.Outlined.EmojiEvents
      AGENT -> Icons.Outlined.SmartToy
    }

  /** Pages whose groups flow into two columns on a wide sheet. */
  val inColumns: Boolean
    get() = this == CONTROLLER || this == HUD || this == DISPLAY || this == EFFECTS || this == SESSION
}
