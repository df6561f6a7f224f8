/*
 * Builds the editor for an input surface layout. The ColumnScope function is the body of a
 * settings page: it keeps one save action and one leave action, gives them to the toolbar, and
 * then shows the selection list. The class is invoked inside composition and chooses one of four
 * screens from the draft and the target. It shows the action editor for the open element, a
 * settings page when there is no target display, a settings page with a remote title for a remote
 * target, or else a full-screen canvas with floating tools. Both settings-page branches use the
 * ColumnScope function as their content.
 */
package com.taldevik.launcher.ui

import android.content.Context
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import com.taldevik.launcher.input.SavedInputBindings
import com.taldevik.launcher.input.SavedInputLayout
import android.view.Display
import androidx.activity.ComponentActivity
import androidx.activity.compose.BackHandler
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.runtime.mutableStateOf
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import com.taldevik.launcher.R
import com.taldevik.launcher.SessionActivity
import com.taldevik.launcher.input.InputControl
import com.taldevik.launcher.input.InputLibrary
import com.taldevik.launcher.input.InputRole
import com.taldevik.launcher.input.InputSurfaceElement

@Composable
internal fun ColumnScope.InputSurfaceDialogContent(
    draft: SurfaceDraft,
    context: Context,
    savedLayout: SavedInputLayout,
    savedBindings: SavedInputBindings,
    onChanged: () -> Unit,
    onDismiss: () -> Unit,
    failure: MutableState<String?>,
    discard: MutableState<Boolean>,
) {
    // Reuse the same action instances while their inputs stay unchanged.
    val save = remember(context, savedLayout, savedBindings, draft, onChanged, onDismiss) {
        // The toolbar gets this object as onDone, so pressing done runs the saved-layout path with
        // these exact values.
        SaveAction(
                context = context,
                savedBindings = savedBindings,
                draft = draft,
                savedLayout = savedLayout,
                onChanged = onChanged,
                onDismiss = onDismiss,
                failure = failure,
        )
    }
    val leave = remember(draft, onDismiss) {
        // LeaveAction only forwards to leaveSurface, so cancel in the toolbar matches the back
        // handling in the class below.
        LeaveAction(
                draft = draft,
                onDismiss = onDismiss,
                discard = discard,
        )
    }
    // The toolbar is placed before the selection, so it stays above the list in the column.
    SurfaceToolbar(draft = draft, onDone = save, onCancel = leave,)

    SurfaceSelection(draft = draft,)
}

/**
 * Every value comes in through the constructor. Callers build an instance and call it as a
 * composable. The draft and the two MutableState values are what the screens change.
 */
internal class InputSurfaceDialogContent(
    private val draft: SurfaceDraft,
    private val onDismiss: () -> Unit,
    private val bindingUsers: Int,
    private val savedBindings: SavedInputBindings,
    private val library: InputLibrary,
    private val profile: String,
    private val role: InputRole,
    private val target: Display?,
    private val savedLayout: SavedInputLayout,
    private val remote: Boolean,
    private val layoutUsers: Int,
    private val discard: MutableState<Boolean>,
    private val context: Context,
    private val onChanged: () -> Unit,
    private val failure: MutableState<String?>,
    private val host: ComponentActivity?,
) {

    /**
     * The operator lets callers write instance() in a composable scope.
     */
    @Composable
    operator fun invoke() {
        val element = draft.element
        // Back handling is layered. The first press closes an open action editor, and only a press
        // with no editor open leaves the surface.
        BackHandler(onBack = {
            if (draft.properties) {
                draft.properties = false
            } else {
                leaveSurface(draft, onDismiss, discard)
            }
        })
        // If properties is set while no element is open, this branch is skipped and one of the
        // layout screens shows instead.
        if (draft.properties && element != null) {
            // Edited copy of the element, reset when another element is opened.
            val halfId = remember(element.id) {
                mutableStateOf(element)
            }
            // A click is edited as a press of the A button.
            val halfControl = if (draft.clickProperties) InputControl.A else element.control
            // The click variant reads from the draft's click map and the plain variant from its
            // action map, matching where onSave stores the result.
            val halfAction = if (draft.clickProperties) {
                draft.clickAction(element)
            } else {
                draft.action(element)
            }
            InputActionEditor(
                control = halfControl,
                current = halfAction,
                title = if (draft.clickProperties) {
                    // The title wraps the element name in the click resource text when a click is
                    // edited, and otherwise it is the bare name.
                    stringResource(
                        R.string.input_click_name,
                        element.name
                    )
                } else {
                    element.name
                },
                onBack = {
                    draft.properties = false
                },
                onSave = { halfNext ->
                    draft.checkpoint()
                    if (draft.clickProperties) {
                        // This runs after draft.checkpoint(). Adding the pair replaces any earlier
                        // click stored for the same element id.
                        draft.clicks = draft.clicks + (element.id to halfNext)
                    } else {
                        // After the map changes, the edited copy in halfId is written back with
                        // its name trimmed. A blank name such as "  " falls back to the element's
                        // current name.
                        draft.actions = draft.actions + (element.id to halfNext)
                    }
                    val halfNamed = elementOf(halfId)
                    draft.update(
                        halfNamed.copy(
                            name = elementOf(halfId).name.trim().ifBlank { element.name }
                        )
                    )
                    draft.properties = false
                },
                element = element,
                subtitle = when {
                    // With 3 users of the bindings, the subtitle is the shared detail text with
                    // the bindings name and 3. With 1 user, it is the profile name and the role
                    // label joined by " · ".
                    bindingUsers > 1 -> stringResource(
                        R.string.input_shared_detail,
                        savedBindings.name,
                        bindingUsers
                    )

                    else -> "${library.profile(profile).name} · " +
                        roleLabel(role)
                },
                properties = { action ->
                    with(InputActionEditorContent(draft, halfId, layoutUsers)) { Content(action) }
                },
                click = draft.clickProperties
            )
        } else if (target == null) {
            // No target display: edit the layout on a settings page.
            val phoneHost = rememberMenuHost()
            // The page title is the saved layout's name, and back leaves the surface the same way
            // as the back handler.
            SettingsPage(
                host = phoneHost,
                title = savedLayout.name,
                onBack = { leaveSurface(draft, onDismiss, discard) },
            ) {
                InputSurfaceDialogContent(draft, context, savedLayout, savedBindings, onChanged, onDismiss, failure, discard)
            }
        } else if (remote) {
            // Remote target: edit the layout on a settings page as well.
            val halfMenu = rememberMenuHost()
            // The title is a fixed resource string. The subtitle shows the shared count when more
            // than one user has the layout, and otherwise the layout name.
            val halfLayout = stringResource(R.string.input_editor_remote)
            SettingsPage(
                host = halfMenu,
                title = halfLayout,
                onBack = { leaveSurface(draft, onDismiss, discard) },
                subtitle = if (layoutUsers > 1) {
                    stringResource(R.string.input_editor_shared, layoutUsers)
                } else {
                    savedLayout.name
                },
            ) {
                InputSurfaceDialogContent(draft, context, savedLayout, savedBindings, onChanged, onDismiss, failure, discard)
            }
        } else {
            // The canvas is drawn first and the floating tools second, so the tools sit over the
            // canvas.
            Box(
                modifier = Modifier.fillMaxSize(),
                contentAlignment = Alignment.TopStart
            ) {
                // The canvas is transparent only for the primary role inside a SessionActivity. A
                // null host or any other role gives an opaque canvas.
                SurfaceCanvas(
                    draft = draft,
                    transparent = host is SessionActivity && role == InputRole.PRIMARY
                )

                // This path calls saveSurface directly with the same arguments that SaveAction
                // receives on the settings pages.
                FloatingSurfaceTools(
                    draft = draft,
                    onSave = { saveSurface(context, savedBindings, draft, savedLayout, onChanged, onDismiss, failure) },
                    onLeave = { leaveSurface(draft, onDismiss, discard) }
                )
            }
        }
    }

    private companion object {
        /**
         * This reads the state when it is called. In onSave, that means the edited element as it
         * stands at save time.
         */
        private fun elementOf(state: MutableState<InputSurfaceElement>): InputSurfaceElement = state.value
    }
}
