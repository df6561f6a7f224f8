package com.taldevik.launcher.stores.ubisoft

import android.content.Context
import com.taldevik.launcher.frontend.AddedGames
import com.taldevik.launcher.runtime.LinuxRuntime
import java.io.File

/**
 * Ubisoft Connect itself: where the launcher lives in its Wine prefix, and the launch line a game must
 * carry to start with it.
 */
object UbisoftConnect {

    /** The app id naming the compatdata/prefix folder Connect is installed into. */
    const val APP_ID = 2929927072L

    /**
     * The prefix lives in the runtime's compatdata folder named by APP_ID.
     */
    fun prefix(context: Context): File = File(
        LinuxRuntime.rootDir(context),
        "root/.local/share/Steam/steamapps/compatdata/$APP_ID",
    )

    /** Whether Connect's launcher executable exists in the prefix. */
    fun installed(context: Context): Boolean =
        File(prefix(context), "pfx/drive_c/Program Files (x86)/Ubisoft/Ubisoft Game Launcher/upc.exe").isFile

    /**
     * The STEAM_COMPAT_DATA_PATH launch line a Ubisoft game needs (pointing at Connect's prefix, via the
     * guest path), or "" when the prefix has no guest path.
     */
    fun launchOptions(context: Context): String {
        // Without a guest path, the game gets no launch options instead of a host path it cannot
        // resolve.
        val guest = AddedGames.guestPath(context, prefix(context)) ?: return ""
        // %command% stands for the game's own command line, prefixed by the environment variable.
        return "STEAM_COMPAT_DATA_PATH=$guest %command%"
    }
}
