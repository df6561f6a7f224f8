package com.taldevik.launcher

internal class SessionActivitySteamVrAction1(
    private val request: Long,
    private val activity: SessionActivity,
    private val session: String?,
) : kotlin.jvm.functions.Function0<Boolean> {
    /**
     * Asks the activity whether the captured request is still current for the captured session.
     */
    override fun invoke(): Boolean = activity.isCurrentSteamVrRequest(request, session)
}
