package com.taldevik.launcher

import android.app.ActivityOptions
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.provider.Settings
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import com.taldevik.launcher.core.GlobalSettings
import com.taldevik.launcher.core.WirelessAdbPairingService
import com.taldevik.launcher.ui.TaldeVikTheme
import kotlinx.coroutines.delay

/**
 * Walks the user through the system settings wireless-ADB pairing needs: developer options (the
 * build number), Wireless debugging and pairing, or, for the full guide, the child-process toggle.
 * Each step is read back from the system, and Settings is opened at the page the step needs.
 */
class PairingGuideActivity : ComponentActivity() {
    /** The guide's steps, in the order they are taken. */
    enum class Step { BUILD_NUMBER, WIRELESS_DEBUGGING, PAIR, CHILD_PROCESS, DONE, FAILED }

    private val display: Int? get() = intent.getIntExtra(EXTRA_DISPLAY, -1).takeIf { it >= 0 }

    /** The full guide ends at the child-process toggle instead of pairing. */
    private val full: Boolean get() = intent.getBooleanExtra(EXTRA_FULL, false)

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContent { TaldeVikTheme { OnCreateContent(this) } }
        // On first start Settings opens at the page of the step the system is at.
        if (savedInstanceState == null) {
            val step = currentStep()
            if (step == Step.BUILD_NUMBER || step == Step.WIRELESS_DEBUGGING || step == Step.CHILD_PROCESS) openSettings(step)
        }
    }

    /** The step the system settings are at now. */
    private fun currentStep(): Step = when {
        !GlobalSettings.developerOptionsOn(this) -> Step.BUILD_NUMBER
        full -> if (childProcessesUnrestricted()) Step.DONE else Step.CHILD_PROCESS
        !GlobalSettings.wirelessDebuggingOn(this) -> Step.WIRELESS_DEBUGGING
        else -> when (WirelessAdbPairingService.stage.value) {
            WirelessAdbPairingService.Stage.CONNECTED -> Step.DONE
            WirelessAdbPairingService.Stage.FAILED -> Step.FAILED
            else -> Step.PAIR
        }
    }

    /** The developer option "Disable child process restrictions" is on. */
    private fun childProcessesUnrestricted(): Boolean =
        Settings.Global.getString(contentResolver, "settings_enable_monitor_phantom_procs") == "false"

    /** Opens Settings at the page [step] is taken on. */
    fun openSettings(step: Step) {
        val action = when (step) {
            Step.BUILD_NUMBER -> Settings.ACTION_DEVICE_INFO_SETTINGS
            else -> Settings.ACTION_APPLICATION_DEVELOPMENT_SETTINGS
        }
        val intent = Intent(action).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        runCatching {
            val target = display
            if (target != null) {
                startActivity(intent, ActivityOptions.makeBasic().setLaunchDisplayId(target).toBundle())
            } else {
                startActivity(intent)
            }
        }
    }

    /** Brings the launcher back to the front and closes the guide. */
    fun returnToApp() {
        packageManager.getLaunchIntentForPackage(packageName)?.let { launch ->
            runCatching {
                startActivity(launch.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_REORDER_TO_FRONT))
            }
        }
        finish()
    }

    @Composable
    fun Guide() {
        var step by remember { mutableStateOf(currentStep()) }
        val previous = remember { mutableStateOf<Step?>(null) }
        // The system settings are read back once a second.
        LaunchedEffect(Unit) {
            while (true) {
                step = currentStep()
                delay(1000)
            }
        }
        LaunchedEffect(step) { guideStep(step, this@PairingGuideActivity, previous) }
        val rows = if (full) {
            listOf(Step.BUILD_NUMBER to R.string.pairguide_row_build_number, Step.CHILD_PROCESS to R.string.pairguide_row_child_process)
        } else {
            listOf(
                Step.BUILD_NUMBER to R.string.pairguide_row_build_number,
                Step.WIRELESS_DEBUGGING to R.string.pairguide_row_wireless,
                Step.PAIR to R.string.pairguide_row_pair,
            )
        }
        Column(
            modifier = Modifier.fillMaxSize().padding(24.dp),
            verticalArrangement = Arrangement.spacedBy(12.dp),
        ) {
            rows.forEach { (rowStep, label) ->
                // Steps before the current one are done.
                val done = step == Step.DONE || (step != Step.FAILED && rowStep.ordinal < step.ordinal)
                Text(
                    (if (done) "✓ " else if (rowStep == step) "› " else "  ") + stringResource(label),
                    style = MaterialTheme.typography.titleMedium,
                )
            }
            val text = when (step) {
                Step.BUILD_NUMBER -> R.string.pairguide_build_number
                Step.WIRELESS_DEBUGGING -> R.string.pairguide_wireless
                Step.PAIR -> R.string.pairguide_pair
                Step.CHILD_PROCESS -> R.string.pairguide_child_process
                Step.DONE -> R.string.adbpair_title_done
                Step.FAILED -> R.string.adbpair_title_failed
            }
            Text(stringResource(text), style = MaterialTheme.typography.bodyLarge)
        }
    }

    companion object {
        private const val EXTRA_DISPLAY = "display"
        private const val EXTRA_FULL = "full"

        /** Whether the guide may float over another app's window (Settings). */
        fun canFloat(context: Context): Boolean = Settings.canDrawOverlays(context)

        /**
         * Starts the guide, on [display] when given; [full] guides to the child-process toggle.
         * Returns whether it was started.
         */
        fun start(context: Context, display: Int?, full: Boolean): Boolean {
            val intent = Intent(context, PairingGuideActivity::class.java)
                .putExtra(EXTRA_DISPLAY, display ?: -1)
                .putExtra(EXTRA_FULL, full)
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            return runCatching {
                if (display != null) {
                    context.startActivity(intent, ActivityOptions.makeBasic().setLaunchDisplayId(display).toBundle())
                } else {
                    context.startActivity(intent)
                }
            }.isSuccess
        }
    }
}
