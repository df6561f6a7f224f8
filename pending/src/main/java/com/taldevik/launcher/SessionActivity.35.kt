package com.taldevik.launcher

import android.view.SurfaceHolder
import androidx.activity.ComponentActivity
import com.taldevik.launcher.session.LoadingState
import com.taldevik.launcher.session.SelectedGameProfile
import com.taldevik.launcher.session.xr.XrMenuHost
import com.taldevik.launcher.ui.AgentPetHost

/**
 * Implementing SurfaceHolder.Callback makes this activity itself receive the surface created,
 * changed and destroyed calls from Android for any holder it registers with.
 */
class SessionActivity : ComponentActivity(), SurfaceHolder.Callback, AgentPetHost, XrMenuHost {

    /**
     * What the drawer's game profile picker needs: the games available to
     * profile ([profiles], as `(appId, name)` pairs), the id of the selected
     * game ([selectedAppId], null when none), the loaded profile ([profile],
     * null when none was loaded), and the error of that load ([error], null
     * on success).
     */
    data class DrawerGameProfileResult(
        val profiles: List<Pair<Long, String>>,
        val selectedAppId: Long?,
        val profile: SelectedGameProfile?,
        val error: Exception?,
    )

    /**
     * Both flags default to false, so a hint built from text alone leaves evenOnSuccess and repair
     * off.
     */
    private class EndHint(val text: String, val evenOnSuccess: Boolean = false, val repair: Boolean = false)

    private class PackageLines(
        val downloading: Int,
        val downloadingMb: Int,
        val checking: Int,
        val unpacking: Int,
        val topic: LoadingState.Topic,
        val checkingReadable: Boolean,
    )

}
