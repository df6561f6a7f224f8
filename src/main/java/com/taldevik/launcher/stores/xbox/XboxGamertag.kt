package com.taldevik.launcher.stores.xbox

import android.content.Context
import com.taldevik.launcher.stores.Store
import com.taldevik.launcher.stores.StoreAccounts
import com.taldevik.launcher.stores.StoresState
import java.util.concurrent.atomic.AtomicReference

/**
 * Reads the account's Xbox gamertag through the CLI profile command and caches it in the stored Xbox
 * credentials. Every call is best-effort: a failed or absent read leaves the cache untouched.
 */
object XboxGamertag {

    /** Timeout for the CLI profile read. */
    private const val TIMEOUT_SECONDS = 75L

    /**
     * Credential generation for which a refresh was last attempted, so each generation gets at most one
     * attempt regardless of its outcome.
     */
    private val triedGeneration = AtomicReference<String?>(null)

    /** A plausible gamertag: non-empty, at most 64 characters, no control characters. */
    internal fun valid(value: String): Boolean =
        value.isNotEmpty() && value.length <= 64 && value.none { it.isISOControl() }

    /** Reads the gamertag and caches it. Returns whether a valid value was stored. */
    fun refresh(app: Context, credentialGeneration: String? = null): Boolean {
        return try {
            val gamertag = Xodus.run(
                app,
                listOf("profile", "--json"),
                timeout = TIMEOUT_SECONDS,
                credentialGeneration = credentialGeneration,
            ).optString("gamertag").trim()
            // An invalid or empty gamertag throws here and is caught below, so nothing is stored
            // and the call returns false.
            require(valid(gamertag))
            // The write runs inside the lifecycle for this generation. Missing credentials raise
            // an error that is caught below, leaving the cache unchanged.
            XboxCredentials.lifecycle(app, credentialGeneration) {
                val credentials = StoreAccounts.read(app, Store.XBOX) ?: error("Xbox credentials missing")
                credentials.put("gamertag", gamertag)
                StoreAccounts.write(app, Store.XBOX, credentials)
            }
            StoresState.logLine("Xbox: gamertag read")
            true
        } catch (error: Exception) {
            StoresState.logLine("Xbox: gamertag unavailable (${XboxLoginActivity.failure(error)})")
            false
        }
    }

    /** At most one attempt per credential generation; concurrent callers cannot both launch the CLI. */
    internal fun shouldTryRefresh(generation: String): Boolean {
        // Loops until either this generation is already recorded or this caller's compare-and-set
        // wins. Only one concurrent caller can get true for a given generation. A different
        // generation replaces it, so switching back allows another attempt.
        while (true) {
            val current = triedGeneration.get()
            if (current == generation) return false
            if (triedGeneration.compareAndSet(current, generation)) return true
        }
    }

    /**
     * Fills the gamertag in the background if it is still missing, refreshing the store state when a
     * value was stored.
     */
    fun ensure(app: Context) {
        Thread({
            try {
                val generation = XboxCredentials.lifecycle(app) { it }
                val hasGamertag = !StoreAccounts.read(app, Store.XBOX)?.optString("gamertag").isNullOrBlank()
                // The order matters: an attempt is spent only when the gamertag is missing, and
                // the store state refreshes only after a value was stored.
                if (!hasGamertag && shouldTryRefresh(generation) && refresh(app, generation)) StoresState.refresh(app)
            } catch (error: Throwable) {
                // Failures are only logged; nothing escapes the background thread.
                StoresState.logLine("Xbox: gamertag check failed (${error.javaClass.simpleName})")
            }
        }, "xbox-gamertag").start()
    }
}
