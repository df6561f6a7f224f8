// Stand-in for the guest Steam client's own files (the client is not rebuilt here). It writes
// into a guest Steam folder what the client leaves there:
//   appcache/librarycache/<appid>_library_600x900.jpg   a game's library cover
//   config/loginusers.vdf                               the saved login ("Remember password")
package stubs.steam

import java.io.File

class GuestSteamFolder(val root: File) {
    /** Writes [appId]'s library cover. */
    fun cover(appId: Int, data: ByteArray): File =
        File(root, "appcache/librarycache/${appId}_library_600x900.jpg").apply { parentFile!!.mkdirs(); writeBytes(data) }

    /** Saves [account] (shown as [persona]) as the login the client signs in with. */
    fun savedLogin(steamId: String, account: String, persona: String): File =
        File(root, "config/loginusers.vdf").apply {
            parentFile!!.mkdirs()
            writeText(
                "\"users\"\n{\n\t\"$steamId\"\n\t{\n\t\t\"AccountName\"\t\t\"$account\"\n" +
                    "\t\t\"PersonaName\"\t\t\"$persona\"\n\t\t\"RememberPassword\"\t\t\"1\"\n" +
                    "\t\t\"MostRecent\"\t\t\"1\"\n\t\t\"Timestamp\"\t\t\"${System.currentTimeMillis() / 1000}\"\n\t}\n}\n",
            )
        }
}
