/*
 * Shows a device login code and its verification address in a small window that tries to move into
 * picture-in-picture before the browser opens, so the code stays visible over the page. The
 * companion's show starts the activity with the code, address and an optional display id as
 * extras. read loads these extras and copies the code to the clipboard, and openPending records
 * that the page still has to be opened. onResume then opens the page at once when already in PiP,
 * or requests PiP and leaves opening to onPictureInPictureModeChanged, or opens the page and
 * finishes when PiP is refused. A weakly held companion reference lets close finish the live
 * instance from outside.
 */
package com.taldevik.launcher

import android.app.ActivityOptions
import android.app.PictureInPictureParams
import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.content.Intent
import android.content.res.Configuration
import android.net.Uri
import android.os.Bundle
import android.util.Rational

import androidx.activity.ComponentActivity
import androidx.activity.compose.BackHandler
import androidx.activity.compose.setContent
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.widthIn
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.taldevik.launcher.agent.AgentHost
import com.taldevik.launcher.core.AppLanguage
import com.taldevik.launcher.ui.TaldeVikTheme
import com.taldevik.launcher.ui.FitText
import com.taldevik.launcher.ui.LocalPalette
import com.taldevik.launcher.ui.PrimaryButton
import com.taldevik.launcher.ui.SecondaryButton

import java.lang.ref.WeakReference

/**
 * 设备码登录流程中的 code + URL 悬浮窗。
 *
 * 先 PiP 再起 GitHub：onResume 里先尝试进入画中画，真正进入后（或确认进不去时）才打开页面，
 * 于是有了 onResume/onPictureInPictureModeChanged 两处的打开逻辑。
 */
class DeviceCodeActivity : ComponentActivity() {
    /**
     * code is Compose state so a new intent redraws the shown code; url is a plain field read by
     * openPage and whenever the layout recomposes.
     */
    private var code by mutableStateOf("")
    private var url = ""

    /** 打开页面时使用的 display；未指定（≤0）时为 null。见下面 [openPage]。 */
    private var display: Int? = null

    /** 当前是否处于画中画，用来切换紧凑布局。 */
    private var inPip by mutableStateOf(false)

    /** 浏览器还没起来——等真正进入 PiP（或确认 PiP 进不去时）才启动。 */
    private var openPending = false

    override fun attachBaseContext(newBase: Context) {
        super.attachBaseContext(AppLanguage.wrap(newBase))
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Each new instance replaces the reference, so close always targets the newest one.
        current = WeakReference(this)
        read(intent)
        // After recreation the saved state is non-null, so the page is not opened a second time;
        // only a fresh launch sets the flag.
        openPending = savedInstanceState == null
        setContent { TaldeVikTheme { Float() } }
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        // The new intent is stored, and setting openPending makes the next onResume open the new
        // address.
        setIntent(intent)
        read(intent)
        openPending = true
    }

    override fun onDestroy() {
        if (current?.get() === this) current = null
        super.onDestroy()
    }

    override fun onResume() {
        super.onResume()
        // onResume runs on every return to the foreground; without this check the page would
        // reopen each time.
        if (!openPending) return
        if (isInPictureInPictureMode) {
            // 已在画中画中——直接打开页面。
            openPage()
        } else {
            enterPip()
            // inPip here comes from the return value of enterPictureInPictureMode set in enterPip,
            // so true means the request was accepted even before the mode-change callback has run.
            if (!inPip) {
                // 进不了画中画——直接打开页面，并收掉本 Activity。
                openPage()
                finish()
            }
            // 否则已进 PiP——打开页面交给 onPictureInPictureModeChanged。
        }
    }

    override fun onPictureInPictureModeChanged(isInPictureInPictureMode: Boolean, newConfig: Configuration) {
        super.onPictureInPictureModeChanged(isInPictureInPictureMode, newConfig)
        inPip = isInPictureInPictureMode
        // openPage clears openPending, so later PiP toggles do not open the page again.
        if (isInPictureInPictureMode && openPending) openPage()
    }

    private fun read(intent: Intent) {
        code = intent.getStringExtra(EXTRA_CODE) ?: ""
        url = intent.getStringExtra(EXTRA_URL) ?: ""
        // getIntExtra defaults to -1 and takeIf drops anything not above zero, so -1 or 0 both
        // become null and the page opens without a chosen display.
        display = intent.getIntExtra(EXTRA_DISPLAY, -1).takeIf { it > 0 }
        // 在打开浏览器之前把 code 写入剪贴板，用户在 GitHub 页上粘贴即可。
        copy()
    }

    fun copy() {
        // 复制只是尽力，失败不影响流程。
        runCatching {
            // copy is also the Copy button's handler, so it always copies the current value of
            // code.
            getSystemService(ClipboardManager::class.java)?.setPrimaryClip(ClipData.newPlainText("GitHub", code))
        }
    }

    private fun enterPip() {
        // 以 16:9 比例进入画中画；出错时视为未进入。
        inPip = runCatching {
            // An exception, for example when PiP is unsupported, is caught by runCatching and
            // counted as false.
            enterPictureInPictureMode(
                PictureInPictureParams.Builder().setAspectRatio(Rational(16, 9)).build(),
            )
        }.getOrDefault(false)
    }

    /**
     * 用系统默认浏览器打开 [url]。指定了 display 时优先在该 display 上启动，
     * 结果报告给 [AgentHost]。
     */
    private fun openPage() {
        // Cleared before launching, so a failed launch is not retried on the next resume.
        openPending = false
        val view = Intent(Intent.ACTION_VIEW, Uri.parse(url)).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        val target = display
        val launched = runCatching {
            if (target == null) startActivity(view)
            else startActivity(view, ActivityOptions.makeBasic().setLaunchDisplayId(target).toBundle())
        }.isSuccess
        // 落到指定 display 失败时，不指定 display 再试一次。
        val opened = launched || runCatching { startActivity(view) }.isSuccess
        // opened is false only when both launch attempts threw.
        AgentHost.deviceCodeOpened(applicationContext, opened)
    }

    @Composable
    private fun Float() {
        val scheme = MaterialTheme.colorScheme
        val palette = LocalPalette.current
        // 不在画中画时，返回键改为进入画中画。
        BackHandler(enabled = !inPip) { enterPip() }

        // 铺满整个窗口，内容居中。
        Box(Modifier.fillMaxSize().background(scheme.background), contentAlignment = Alignment.Center) {
            Column(
                Modifier.widthIn(max = 520.dp).fillMaxWidth().padding(if (inPip) 8.dp else 24.dp),
                horizontalAlignment = Alignment.CenterHorizontally,
                verticalArrangement = Arrangement.spacedBy(if (inPip) 2.dp else 16.dp),
            ) {
                Text(
                    stringResource(R.string.agent_step_github),
                    color = scheme.onSurfaceVariant, style = MaterialTheme.typography.labelLarge,
                )
                // The code is drawn at 40 sp in PiP and 56 sp in the full window.
                FitText(
                    code,
                    if (inPip) 40.sp else 56.sp, modifier = Modifier.fillMaxWidth(),
                    fontWeight = FontWeight.Bold, color = palette.signal,
                )
                val parsed = Uri.parse(url)
                Text(
                    parsed.host + parsed.path,
                    color = scheme.onSurfaceVariant, maxLines = 1, style = MaterialTheme.typography.labelMedium,
                )
                if (!inPip) {
                    // 按钮只在全屏时显示，画中画里不显示。
                    Row(verticalAlignment = Alignment.Top, horizontalArrangement = Arrangement.spacedBy(12.dp)) {
                        PrimaryButton(stringResource(R.string.fm_copy), onClick = ::copy)
                        SecondaryButton(stringResource(R.string.common_close), onClick = ::finish)
                    }
                }
            }
        }
    }

    companion object {
        private const val EXTRA_CODE = "code"
        private const val EXTRA_URL = "url"
        private const val EXTRA_DISPLAY = "display"

        // 弱引用当前实例，供 [close] 关闭。
        private var current: WeakReference<DeviceCodeActivity>? = null

        /**
         * 启动本界面；display > 0 时在该 display 上启动。返回是否真起了；不能悬浮时返回 false。
         */
        fun show(context: Context, code: String, url: String, display: Int): Boolean {
            // Nothing is launched when PairingGuideActivity.canFloat reports that floating is not
            // allowed.
            if (!PairingGuideActivity.canFloat(context)) return false
            val intent = Intent(context, DeviceCodeActivity::class.java)
                .putExtra(EXTRA_CODE, code)
                .putExtra(EXTRA_URL, url)
                .putExtra(EXTRA_DISPLAY, display)
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            // isSuccess only means startActivity did not throw, not that the window became
            // visible.
            return runCatching {
                if (display > 0) {
                    // The raw display value also travels as an extra; read applies the same
                    // greater-than-zero rule.
                    context.startActivity(intent, ActivityOptions.makeBasic().setLaunchDisplayId(display).toBundle())
                } else {
                    context.startActivity(intent)
                }
            }.isSuccess
        }

        fun close() {
            // Does nothing when no instance is registered or it has already been collected.
            current?.get()?.finish()
        }
    }
}
