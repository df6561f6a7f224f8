/*
 * Bundles the callbacks for installing, cancelling and removing tagged builds and handling
 * experimental files and releases; every default does nothing, so callers pass only those they
 * need.
 */
package com.taldevik.launcher.ui

import com.taldevik.launcher.session.ExperimentalProtons

class ProtonsActions(
    val onInstall: (tag: String) -> Unit = {},
    val onCancel: (tag: String) -> Unit = {},
    val onRemove: (tag: String, name: String) -> Unit = { _, _ -> },
    val onRemoveOlder: (tag: String) -> Unit = {},
    val onExperimentalFile: () -> Unit = {},
    val onExperimentalRelease: (ExperimentalProtons.Release) -> Unit = {},
    val onRemoveExperimental: (file: String) -> Unit = {},
)
