package com.taldevik.launcher.stores.rockstar

import android.content.Context
import android.net.Uri
import com.taldevik.launcher.stores.Store
import com.taldevik.launcher.stores.StoreAccounts
import org.json.JSONObject
import java.util.UUID

/**
 * The Rockstar Games account: the sign-in page hands back a Social Club code, which the launcher
 * services trade for a ROS ticket. The ticket and the account's name are kept in [StoreAccounts].
 */
object RockstarAuth {
    /** The sites whose cookies hold the web sign-in. */
    val SIGN_IN_URLS = listOf(
        "https://signin.rockstargames.com/",
        "https://www.rockstargames.com/",
        "https://socialclub.rockstargames.com/",
    )

    private const val SIGN_IN = "https://signin.rockstargames.com/signin/user-form"

    /** A signed-in session: the ROS ticket the launcher services take, and who it belongs to. */
    class Ticket(val ticket: String, val rockstarId: String, val nickname: String)

    /** This device's fingerprint for the sign-in, made once and kept with the account files. */
    @Synchronized
    fun fingerprint(context: Context): String {
        val file = java.io.File(StoreAccounts.dir(context.applicationContext, Store.ROCKSTAR), "fingerprint")
        file.takeIf { it.isFile }?.readText()?.trim()?.takeIf { it.isNotEmpty() }?.let { return it }
        val made = UUID.randomUUID().toString()
        runCatching { file.parentFile?.mkdirs(); file.writeText(made) }
        return made
    }

    /** The script that moves the start page on to the sign-in form for [platform]. */
    fun bridgeScript(fingerprint: String, platform: String): String {
        val target = Uri.parse(SIGN_IN).buildUpon()
            .appendQueryParameter("cid", "rsg")
            .appendQueryParameter("lang", "en-US")
            .appendQueryParameter("platform", platform)
            .appendQueryParameter("fingerprint", fingerprint)
            .build().toString()
        return "(function(){location.replace(${JSONObject.quote(target)});return 'ok';})()"
    }

    private fun isRockstar(uri: Uri): Boolean =
        uri.host?.let { it == "rockstargames.com" || it.endsWith(".rockstargames.com") } == true

    /** Whether [url] ends the sign-in: it carries the code, or the user cancelled. */
    fun isCodeUrl(url: String): Boolean {
        val uri = runCatching { Uri.parse(url) }.getOrNull() ?: return false
        if (!isRockstar(uri)) return false
        return uri.getQueryParameter("code") != null || cancelled(url)
    }

    /** Whether the sign-in ended because the user cancelled it. */
    fun cancelled(url: String): Boolean {
        val uri = runCatching { Uri.parse(url) }.getOrNull() ?: return false
        return uri.getQueryParameter("error") == "access_denied" ||
            uri.path.orEmpty().contains("cancel", ignoreCase = true)
    }

    /** Trades the code in [url] for a ticket and saves it. Null when signed in, else why not. */
    fun completeSignIn(context: Context, url: String): String? {
        val code = runCatching { Uri.parse(url).getQueryParameter("code") }.getOrNull()
            ?.takeIf { it.isNotEmpty() } ?: return "no code in the sign-in answer"
        val root = RockstarRos.result(
            "auth.asmx/CreateTicketScAuthToken2",
            listOf("scAuthToken" to code, "platformName" to "pcros", "fingerprint" to fingerprint(context)),
        )
        val ticket = RockstarRos.text(root, "Ticket")?.takeIf { it.isNotEmpty() }
            ?: return "no ticket in the services answer"
        val player = RockstarRos.first(root, "RockstarAccount")
        val id = player?.let { RockstarRos.text(it, "RockstarId") }.orEmpty()
        val name = player?.let { RockstarRos.text(it, "Nickname") }.orEmpty()
        StoreAccounts.write(
            context.applicationContext, Store.ROCKSTAR,
            JSONObject().put("ticket", ticket).put("account_id", id).put("display_name", name),
        )
        return null
    }

    /** The signed-in session, or null when signed out. */
    fun ticket(context: Context): Ticket? {
        val doc = StoreAccounts.read(context.applicationContext, Store.ROCKSTAR) ?: return null
        val ticket = doc.optString("ticket").ifEmpty { return null }
        return Ticket(ticket, doc.optString("account_id"), doc.optString("display_name"))
    }

    /** Forgets the session. */
    fun signOut(context: Context) {
        StoreAccounts.clear(context.applicationContext, Store.ROCKSTAR)
    }
}
