package com.taldevik.launcher.agent

import android.content.Context
import android.content.Intent
import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import com.taldevik.launcher.core.AppLanguage
import com.taldevik.launcher.core.AppUiPrefs
import com.taldevik.launcher.ui.TaldeVikTheme

/**
 * The Agent Chat screen, shown inside the app theme at the saved UI scale.
 */
class AgentChatActivity : ComponentActivity() {

    // Apply the saved app language to this activity.
    override fun attachBaseContext(newBase: Context) {
        super.attachBaseContext(newBase)
        AppLanguage.applyTo(this, newBase)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContent { TaldeVikTheme(scale = AppUiPrefs.scale(this)) { AgentChatScreen() } }
    }

    companion object {
        /** Opens this screen from any context. */
        fun open(context: Context) {
            // NEW_TASK lets a context that is not an activity start this screen; LAUNCH_ADJACENT
            // asks for the window beside the current one in split-screen, and it only takes effect
            // together with NEW_TASK.
            context.startActivity(
                Intent(context, AgentChatActivity::class.java)
                    .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_LAUNCH_ADJACENT)
            )
        }
    }
}
