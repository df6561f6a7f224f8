package com.taldevik.launcher.ui

/** The bottom-drawer tab last picked, remembered for one [session]: a lookup under any other
 *  (or no) session yields null. Kept in memory only. */
internal object SessionBottomTab {
  private var session: String? = null
  private var tab: String? = null

  /**
   * A null session never matches, even one stored by pick(null, …).
   */
  @Synchronized fun picked(session: String?): String? =
    tab.takeIf { session != null && session == SessionBottomTab.session }

  @Synchronized fun pick(session: String?, id: String) {
    SessionBottomTab.session = session
    tab = id
  }
}
