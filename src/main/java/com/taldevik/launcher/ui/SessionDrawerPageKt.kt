@file:JvmName("SessionDrawerPageKt")

package com.taldevik.launcher.ui

import com.taldevik.launcher.agent.AgentTab

/** The tabs offered for the current session: [DrawerPages.order] without ACHIEVEMENTS unless
 *  [hasAchievements], and without AGENT unless [hasAgent] (by default [AgentTab.shown]). */
internal fun offeredDrawerPages(
  hasAchievements: Boolean = false,
  hasAgent: Boolean = AgentTab.shown,
): List<SessionDrawerPage> =
  DrawerPages.order.filter {
    // Each clause drops its tab only when the flag is false; other tabs keep their
    // DrawerPages.order position.
    !(!hasAchievements && it == SessionDrawerPage.ACHIEVEMENTS) && !(!hasAgent && it == SessionDrawerPage.AGENT) &&
      // GLASSES is no tab: the glasses corner button opens it.
      it != SessionDrawerPage.GLASSES
  }

/** The tabs shown: [offeredDrawerPages] without those in [DrawerPages.hidden]. */
internal fun sessionDrawerPages(
  hasAchievements: Boolean = false,
  hasAgent: Boolean = AgentTab.shown,
): List<SessionDrawerPage> {
  return offeredDrawerPages(hasAchievements, hasAgent).filter { it !in DrawerPages.hidden }
}

/** The strip part of the list: everything up to and including MORE, or the whole list when
 *  MORE is absent. */
internal fun List<SessionDrawerPage>.strip(): List<SessionDrawerPage> {
  val index = indexOf(SessionDrawerPage.MORE)
  // subList is a view of this list, not a copy; index + 1 keeps MORE in the strip.
  return if (index < 0) this else subList(0, index + 1)
}

/** The tabs after MORE, in list order; empty when MORE is absent. */
internal fun List<SessionDrawerPage>.inMore(): List<SessionDrawerPage> {
  val index = indexOf(SessionDrawerPage.MORE)
  // With MORE last, this range is empty, so the sub-menu is empty.
  return if (index < 0) emptyList<SessionDrawerPage>() else subList(index + 1, size)
}

/** The tab [page] resolves to: MORE when [page] sits in the MORE sub-menu, else [page] itself. */
internal fun List<SessionDrawerPage>.tabFor(page: SessionDrawerPage): SessionDrawerPage =
  if (page in inMore()) SessionDrawerPage.MORE else page

/** The tab [direction] steps away from [current], wrapping around; a [current] not in the list
 *  counts as the first tab. */
internal fun List<SessionDrawerPage>.step(current: SessionDrawerPage, direction: Int): SessionDrawerPage {
  // indexOf gives -1 for a missing tab; clamping turns that into the first tab.
  val index = indexOf(current).coerceAtLeast(0)
  // floorMod keeps negative steps in range: with 5 tabs, index 0 and direction -1 give 4. An empty
  // list throws here.
  return this[Math.floorMod(index + direction, size)]
}
