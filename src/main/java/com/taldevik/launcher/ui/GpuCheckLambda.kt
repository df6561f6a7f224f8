/*
 * Builds the GPU row of the setup checklist and up to two bridge option rows under it. The GPU row
 * is OK or WARN from gpuOk alone, its title follows gpu.support, and its detail takes the first
 * matching problem (old Venus host, unusable bridge, bridge fallback) before a generic line.
 * Non-Adreno devices get a GpuCheckContent action on that row. The bridge-safe row appears when
 * bridgeModeRow is set, and the Proton-DXVK row on non-Adreno devices with the bridge on.
 */
package com.taldevik.launcher.ui

import android.content.Context

import androidx.compose.runtime.Composable
import androidx.compose.ui.res.stringResource

import com.taldevik.launcher.R
import com.taldevik.launcher.core.DeviceSupport
import com.taldevik.launcher.gpu.GpuInfo

import java.util.Locale

internal class GpuCheckLambda(
    private val gpuOk: Boolean,
    private val gpu: GpuInfo.Info,
    private val frontEnd: FrontEndState,
    private val context: Context,
    private val gpuName: String,
    private val bridgeModeRow: Boolean,
    private val actions: FrontEndActions,
) {
    /**
     * The more flag only drives dividers: it is the sole divider input for the bridge rows and,
     * ORed with bridgeModeRow, for the GPU row.
     */
    @Composable
    operator fun invoke(more: Boolean) {
        // State ignores gpu.support, so a TESTED GPU still shows WARN when gpuOk is false.
        CheckRow(
            state = if (gpuOk) CheckState.OK else CheckState.WARN,
            title = when (gpu.support) {
                GpuInfo.Support.TESTED -> stringResource(R.string.setup_gpu_supported)
                GpuInfo.Support.UNTESTED -> stringResource(R.string.setup_gpu_untested)
                else -> if (frontEnd.vkBridge) stringResource(R.string.setup_gpu_bridged)
                    else stringResource(R.string.setup_gpu_unsupported)
            },
            detail = when (gpu.support) {
                // The tested detail formats both the display name and the raw gpuName.
                GpuInfo.Support.TESTED ->
                    stringResource(R.string.setup_gpu_detail, gpu.displayName(context), gpuName)
                // Venus / bridge wins over the generic untested line.
                GpuInfo.Support.UNTESTED -> when {
                    // Every special case here also requires a non-Adreno device, so an untested
                    // Adreno GPU always gets the generic untested detail; otherwise the first true
                    // branch wins, e.g. an old Venus host beats a bridge fallback.
                    !frontEnd.adreno && frontEnd.venus && frontEnd.venusHostVulkan != null ->
                        stringResource(
                            R.string.setup_gpu_venus_host_too_old,
                            gpu.displayName(context), frontEnd.venusHostVulkan,
                        )
                    !frontEnd.adreno && frontEnd.vkBridge && !DeviceSupport.bridgeUsable() ->
                        stringResource(R.string.setup_gpu_bridge_unusable, gpu.displayName(context))
                    // A fallback that lost memory sharing gets its own wording; otherwise the
                    // plain fell-back text, both formatted with the display name.
                    !frontEnd.adreno && frontEnd.vkBridge && frontEnd.bridgeFellBack -> stringResource(
                        if (frontEnd.bridgeFellBackMemory) R.string.setup_gpu_bridge_no_memory_sharing
                        else R.string.setup_gpu_bridge_fell_back, gpu.displayName(context),
                    )
                    else -> stringResource(
                        R.string.setup_gpu_untested_detail, gpu.displayName(context),
                        // Mid-sentence: lowercase the start.
                        gpu.supportText(context).replaceFirstChar { it.lowercase(Locale.ROOT) },
                    )
                }
                else -> when {
                    // For GPUs that are neither tested nor untested the checks skip the adreno
                    // test and format with the raw gpuName instead of the display name.
                    frontEnd.venus && frontEnd.venusHostVulkan != null ->
                        stringResource(R.string.setup_gpu_venus_host_too_old, gpuName, frontEnd.venusHostVulkan)
                    frontEnd.vkBridge && !DeviceSupport.bridgeUsable() ->
                        stringResource(R.string.setup_gpu_bridge_unusable, gpuName)
                    frontEnd.vkBridge && frontEnd.bridgeFellBack -> stringResource(
                        if (frontEnd.bridgeFellBackMemory) R.string.setup_gpu_bridge_no_memory_sharing
                        else R.string.setup_gpu_bridge_fell_back, gpuName,
                    )
                    // Bridge on with no problem found gives the ordinary bridge detail; bridge off
                    // gives the unsupported detail.
                    frontEnd.vkBridge -> stringResource(R.string.setup_gpu_bridge_detail, gpuName)
                    else -> stringResource(R.string.setup_gpu_unsupported_detail, gpuName)
                }
            },
            showDivider = more || bridgeModeRow,
            action = if (frontEnd.adreno) null
            else {
                { GpuCheckContent(frontEnd, actions).invoke() }
            },
        )
        // Shown regardless of adreno. Its divider follows [more] alone, whereas the GPU row above
        // also gets one whenever this row follows it.
        if (bridgeModeRow) {
            CheckRow(
                state = CheckState.OK,
                title = stringResource(R.string.setup_bridge_safe),
                detail = stringResource(
                    if (frontEnd.vkBridgeSafe) R.string.setup_bridge_safe_on_detail
                    else R.string.setup_bridge_safe_off_detail
                ),
                showDivider = more,
                action = {
                    GpuCheckBridgeSafeLambda(frontEnd, actions).invoke()
                },
            )
        }
        // The Proton-DXVK pin only exists on bridge hosts.
        if (!frontEnd.adreno && frontEnd.vkBridge) {
            // Like the bridge-safe row, its divider follows more only, so with more false neither
            // bridge row draws a divider, even when the other row sits below it.
            CheckRow(
                state = CheckState.OK,
                title = stringResource(R.string.setup_bridge_dxvk),
                detail = stringResource(
                    if (frontEnd.bridgeProtonDxvk) R.string.setup_bridge_dxvk_proton_detail
                    else R.string.setup_bridge_dxvk_auto_detail
                ),
                showDivider = more,
                action = {
                    GpuCheckDxvkLambda(frontEnd, actions).invoke()
                },
            )
        }
    }
}
