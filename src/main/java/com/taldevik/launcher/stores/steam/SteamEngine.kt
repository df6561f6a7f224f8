package com.taldevik.launcher.stores.steam

import android.content.Context
import android.os.SystemClock
import android.util.Log
import com.taldevik.launcher.session.SessionPrefs
import com.taldevik.launcher.stores.StoresNative
import org.json.JSONArray
import org.json.JSONObject

/** The Steam side of the store engine: owns the account session and every
 *  engine call that goes with it. The session state changes only under
 *  [lock]. */
object SteamEngine {
    /**
     * Every log line here carries only the operation and an exception's class name, never the
     * exception's message.
     */
    private const val TAG = "SteamEngine"

    /** Wait before retrying a sign-in that was refused for any other
     *  reason. */
    private const val RETRY_MS = 60_000L

    /** Wait before retrying a sign-in the service throttled. */
    private const val THROTTLED_MS = 30 * 60_000L

    const val MISSING = "engine_missing"
    const val MISSING_TEXT = "Steam: the store engine is not available"

    /** Fingerprint of the setup the last sign-in was attempted for. */
    @Volatile var attempted: String? = null
        private set

    /** The last refused sign-in and when it came back. */
    private var failed: JSONObject? = null
    private var failedAt = 0L

    private val lock = Any()

    fun failure(error: String) = JSONObject().put("ok", false).put("error", error)

    /** One engine call. A missing engine or method reads as [MISSING]; any
     *  other failure is reduced to the exception's class name, and an
     *  answer that is not JSON to a short reason. */
    private fun call(op: String, block: () -> String): JSONObject {
        if (!StoresNative.ensureLoaded()) return failure(MISSING)
        val raw = try {
            block()
        } catch (e: UnsatisfiedLinkError) {
            Log.w(TAG, "$op: not in this engine build")
            return failure(MISSING)
        } catch (t: Throwable) {
            Log.w(TAG, "$op: ${t.javaClass.simpleName}")
            return failure(t.javaClass.simpleName)
        }
        return runCatching { JSONObject(raw) }.getOrElse { failure("$op: unreadable answer") }
    }

    /** Signs into Steam once, under [lock]. A refused sign-in is remembered
     *  and handed back as it is until [waitAfter] has passed. */
    fun signIn(context: Context): JSONObject = synchronized(lock) {
        if (signedIn) return JSONObject().put("ok", true)
        failed?.let { prev ->
            val waited = SystemClock.elapsedRealtime() - failedAt
            // A refusal is handed back unchanged until its wait passes: 60 s normally, 30 min when
            // throttled. The wait is measured on elapsedRealtime, so clock changes cannot shorten
            // it.
            if (waited < waitAfter(prev)) return prev
        }
        val roots = JSONArray()
            .put(SessionPrefs.steamRoot(context, "arm64").absolutePath)
            .put(SessionPrefs.steamRoot(context, "x86_64").absolutePath)
        val registry = SteamClient.registry(context).absolutePath
        // Recorded before the call, so it names the setup even when the sign-in is refused or
        // throws.
        attempted = SteamStore.fingerprint(context)
        val result = call("signIn") {
            StoresNative.engine?.call("steam", "signIn", JSONObject().put("roots", roots).put("registry", registry).toString())
                ?: SteamNative.nativeSignIn(roots.toString(), registry, "")
        }
        signedIn = result.optBoolean("ok")
        failed = if (signedIn) null else result
        // Also set on success, where nothing reads it because failed is null.
        failedAt = SystemClock.elapsedRealtime()
        if (!signedIn) Log.w(TAG, "sign-in: ${result.optString("error")}")
        return result
    }

    /** How long a refused sign-in has to wait before it is tried again. */
    private fun waitAfter(failed: JSONObject): Long {
        val error = failed.optString("error")
        // A case-sensitive substring match. The error may be the engine's text or an exception's
        // class name from call.
        return if (error.contains("RateLimitExceeded") || error.contains("Throttle"))
            THROTTLED_MS else RETRY_MS
    }

    /** Drops the session and any remembered refusal, so the next store call
     *  signs in again. */
    fun forget() {
        // The refusal is cleared even when not signed in, so the next sign-in is tried at once.
        synchronized(lock) {
            failed = null
            if (!signedIn) return
            signedIn = false
            // signedIn is already false here, so a failing sign-out still makes the next call sign
            // in again.
            try { StoresNative.engine?.call("steam", "signOut", "{}") ?: SteamNative.nativeSignOut() } catch (t: Throwable) {
                Log.w(TAG, "sign-out: ${t.javaClass.simpleName}")
            }
        }
    }

    @Volatile private var signedIn = false

    /** Runs [block] with a signed-in session, under [lock]. An error that
     *  names the session marks it signed out, so the next call signs in
     *  again. */
    private fun signedCall(
        context: Context, op: String,
        block: () -> String,
    ): JSONObject = synchronized(lock) {
        // Nesting synchronized on the same lock is allowed because JVM monitors are reentrant.
        val signed = signIn(context)
        if (!signed.optBoolean("ok")) return signed
        return call(op, block).also { answer ->
            val error = answer.optString("error").lowercase()
            // A lowercase substring match, so an error such as "disconnected" also counts. MISSING
            // matches none of these words.
            if (!answer.optBoolean("ok") &&
                    listOf("logon", "sign", "session", "connect").any(error::contains))
                signedIn = false
        }
    }

    /** The account's library. */
    fun library(context: Context): JSONObject = signedCall(context, "library") {
        StoresNative.engine?.call("steam", "library", "{}") ?: SteamNative.nativeLibrary()
    }

    /** Plans an installation of [appId] in [language]. */
    fun plan(context: Context, appId: Int, language: String): JSONObject =
        signedCall(context, "plan") {
            StoresNative.engine?.call("steam", "plan", JSONObject().put("appId", appId).put("language", language).toString())
                ?: SteamNative.nativePlan(appId, language)
        }

    /** Uninstalls [appId] through the engine. */
    fun uninstall(appId: Int, steamRoot: String, host: String, guest: String,
                  roots: String): JSONObject = synchronized(lock) {
        // Needs no session, but it still takes the lock so it never overlaps a sign-in or another
        // engine call here.
        call("uninstall") {
            StoresNative.engine?.call("steam", "uninstall", JSONObject().put("appId", appId).put("steamRoot", steamRoot)
                .put("gameLibraryHost", host).put("gameLibraryGuest", guest).toString())
                ?: SteamNative.nativeUninstall(appId, steamRoot, host, guest, roots)
        }
    }
}
