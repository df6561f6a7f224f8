package com.taldevik.launcher

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.os.Bundle

import com.taldevik.launcher.core.AppLanguage
import com.taldevik.launcher.core.AppUiPrefs
import com.taldevik.launcher.session.SessionState

/**
 * Actividad HOME. Solo reparte entre la sesión activa y el front-end; no
 * renderiza nada.
 */
class HomeActivity : Activity() {

    override fun attachBaseContext(newBase: Context) {
        super.attachBaseContext(newBase)
        // Runs after super.attachBaseContext, so the base context is already attached when
        // AppLanguage.applyTo receives it.
        AppLanguage.applyTo(this, newBase)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        requestedOrientation = AppUiPrefs.orientation(this)
        routeHome()
    }

    private fun routeHome() {
        // A Steam session in PiP does not count here, so HOME leads to the front-end rather than
        // back to the session.
        val target = if (HomeApp.isActiveSteamSession() && !SessionState.pipActive) {
            Intent(this, SessionActivity::class.java)
                .setAction("com.taldevik.launcher.HOME_GUIDE")
                .addFlags(
                    Intent.FLAG_ACTIVITY_SINGLE_TOP or Intent.FLAG_ACTIVITY_NEW_TASK or
                        Intent.FLAG_ACTIVITY_CLEAR_TOP
                )
        } else {
            // The three flags reuse an existing front-end instance instead of stacking a new one.
            Intent(this, FrontEndActivity::class.java)
                .addFlags(
                    Intent.FLAG_ACTIVITY_SINGLE_TOP or Intent.FLAG_ACTIVITY_NEW_TASK or
                        Intent.FLAG_ACTIVITY_CLEAR_TOP
                )
                .also { intent ->
                    // Una página de inicio distinta de "steam" viaja como extra.
                    AppUiPrefs.homePage(this).takeIf { it != "steam" }
                        ?.let { intent.putExtra("taldevik.nav", it) }
                }
        }
        // Con la sesión en PiP, el front-end se muestra mediante showFrontEnd en
        // lugar de startActivity.
        if (SessionState.pipActive && target.component?.className == FrontEndActivity::class.java.name) {
            HomeApp.showFrontEnd(this, target)
        } else {
            startActivity(target)
        }
        // Always finishes, whichever branch ran, so this activity never stays on the back stack.
        finish()
    }
}
