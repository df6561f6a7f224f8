/*
 * Packages the full argument list of the components page content so it can be run again later as a
 * plain (Composer, Int) function. Construction captures every value once. Each invoke forwards
 * those same captured values, in declaration order, to recomposeComponentsPageContent, followed by
 * the Composer and Int it receives.
 */
package com.taldevik.launcher.ui

import androidx.compose.runtime.Composer

import com.taldevik.launcher.session.ComponentsManager

class ComponentsPageContentRecompose(
    val snapshot: ComponentsManager.Snapshot,
    val items: List<String>,
    val id: Long,
    val name: String,
    val title: String,
    val flag: Boolean,
    val subtitle: String,
    val values: Map<String, String?>,
    val onEdit: (String?) -> Unit,
    val onDelete: (String?) -> Unit,
    val onMove: (String?) -> Unit,
    val onRename: (String?) -> Unit,
    val onReset: () -> Unit,
    val onToggle: (String) -> Unit,
    val onSelect: (String?) -> Unit,
    val onClose: (String?) -> Unit,
    val onConfirm: () -> Unit,
    val onCancel: () -> Unit,
    val onRetry: () -> Unit,
    val entries: List<Pair<String, String?>>,
    val key: String,
    val hint: String,
    val onChange: (String?) -> Unit,
    val enabled: Boolean,
    val gpuState: GpuDriversState,
    val gpuActions: GpuDriversActions,
    val protonsState: ProtonsState,
    val protonsActions: ProtonsActions,
    val onPick: (String?, String?) -> Unit,
    val firstValues: Map<String, String?>,
    val secondValues: Map<String, String?>,
    val keys: Set<String>,
    val visible: Boolean,
    val onSubmit: (String?, String?) -> Unit,
    val level: Int,
    val width: Int,
    val height: Int,
    val padding: Int,
    val spacing: Int,
    val index: Int
) : (Composer, Int) -> Unit {
    /**
     * The call is positional, and many neighbouring fields share a type, such as the String?
     * callbacks and the String values. Reordering fields here or in the call would still compile
     * but hand values to the wrong parameters, so keep both in step with
     * recomposeComponentsPageContent.
     */
    override fun invoke(p1: Composer, p2: Int) {
        recomposeComponentsPageContent(
            snapshot, items, id, name, title, flag, subtitle, values, onEdit, onDelete, onMove, onRename, onReset,
            onToggle, onSelect, onClose, onConfirm, onCancel, onRetry, entries, key, hint, onChange, enabled,
            gpuState, gpuActions, protonsState, protonsActions, onPick, firstValues, secondValues, keys, visible,
            onSubmit, level, width, height, padding, spacing, index, p1, p2
        )
    }
}
