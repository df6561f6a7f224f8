package com.taldevik.launcher.ui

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
  SESSION("pause"),
  MORE("more-edit"),
  // Only offered when the session has achievements.
  ACHIEVEMENTS("achievements"),
  // Only offered when the agent tab is available (by default [AgentTab.shown]).
  AGENT("agent-input"),
}
