package com.taldevik.launcher

internal class SessionActivitySteamVrAction1(
    private val request: Long,
    private val activity: SessionActivity,
    private val session: String,
) : kotlin.jvm.functions.Function0<Boolean> {
    /**
     * Delegates to steamVrAction$currentRequest with the captured request, activity and session.
     */
    override fun invoke(): Boolean = SessionActivity.`steamVrAction$currentRequest`(request, activity, session)
}
