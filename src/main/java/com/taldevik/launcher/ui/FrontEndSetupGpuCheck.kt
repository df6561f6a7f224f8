/*
 * Renders one setup checklist row for the GPU. The status comes from gpuOk, while the title and
 * detail text come from the GPU's support level. These two choices are made independently, so a
 * TESTED GPU still gets WARN when gpuOk is false.
 */
package com.taldevik.launcher.ui

import android.content.Context
import androidx.compose.runtime.Composable
import androidx.compose.ui.res.stringResource
import com.taldevik.launcher.R
import com.taldevik.launcher.gpu.GpuInfo
import com.taldevik.launcher.gpu.GpuInfo.Support

internal class FrontEndSetupGpuCheck(
    private val gpuOk: Boolean,
    private val gpu: GpuInfo.Info,
    private val ctx: Context,
    private val gpuName: String,
) {
    @Composable
    operator fun invoke(expanded: Boolean) {
        CheckRow(
            if (gpuOk) {
                CheckState.OK
            } else {
                CheckState.WARN
            },
            when (gpu.support) {
                Support.TESTED -> {
                    stringResource(R.string.setup_gpu_supported)
                }

                Support.UNTESTED -> {
                    stringResource(R.string.setup_gpu_untested)
                }

                else -> {
                    stringResource(R.string.setup_gpu_unsupported)
                }
            },
            when (gpu.support) {
                // The detail branches mirror the title branches. TESTED fills the template with
                // both displayName and the raw gpuName, while UNTESTED uses displayName and the
                // support text instead of gpuName.
                Support.TESTED -> {
                    stringResource(
                        R.string.setup_gpu_detail,
                        gpu.displayName(ctx),
                        gpuName
                    )
                }

                Support.UNTESTED -> {
                    // The support text is embedded mid-sentence, so its first letter is lowercased.
                    stringResource(
                        R.string.setup_gpu_untested_detail,
                        gpu.displayName(ctx),
                        gpu.supportText(ctx).replaceFirstChar { it.lowercase() }
                    )
                }

                else -> {
                    // Any support value other than TESTED or UNTESTED lands here. Only the raw
                    // gpuName is shown, because displayName is not consulted.
                    stringResource(
                        R.string.setup_gpu_unsupported_detail,
                        gpuName
                    )
                }
            },
            showDivider = expanded
        )
    }
}
