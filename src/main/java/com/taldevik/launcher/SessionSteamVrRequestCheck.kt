package com.taldevik.launcher

/** Returns whether a SteamVR action request is still the current one for the session. */
internal class SessionSteamVrRequestCheck(
  private val request: Long,
  private val activity: SessionActivity,
  private val session: String?,
) : () -> Boolean {
  /**
   * request and session are fixed at construction, so every check tests the same pair.
   */
  override fun invoke(): Boolean =
    activity.isCurrentSteamVrRequest(request, session)
}
