// Puts the Comet add-on pack (AddonPack.COMET: `version` and the guest's `comet` engine, fetched from
// its release host and pinned by digest; not rebuilt here) where an installed pack lies, with the
// guest stand-in stubs/guest/comet as its engine, and plays a GOG game's side: the game's unlocks
// reach that stand-in as lines of its unlocks file (see stubs/guest/comet).
package stubs.runtime

import android.content.Context
import com.taldevik.launcher.core.AddonPack
import java.io.File
import org.json.JSONObject

object CometStandIn {
    fun installPack(context: Context) {
        val dir = AddonPack.COMET.dir(context).apply { mkdirs() }
        File(ReleaseServerStandIn.GUEST_STANDINS, "comet").copyTo(File(dir, "comet"), overwrite = true)
        File(dir, "version").writeText("comet-standin-1\n")
        File(dir, AddonPack.COMPLETE).writeText(dir.name)
    }

    /** The game of GOG client id [clientId] unlocks achievement [key] named [name]. */
    fun unlock(context: Context, clientId: String, key: String, name: String, description: String) {
        File(context.filesDir, "gog-achievements/data/comet/unlocks").apply { parentFile!!.mkdirs() }.appendText(
            JSONObject().put("client_id", clientId).put("achievement_key", key).put("name", name)
                .put("description", description).toString() + "\n",
        )
    }
}
