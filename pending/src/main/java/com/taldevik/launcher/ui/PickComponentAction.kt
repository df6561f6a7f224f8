/*
 * Holds the fixed arguments of a component pick so that a caller supplying only the chosen version
 * string can complete it.
 */
package com.taldevik.launcher.ui

import com.taldevik.launcher.session.ComponentsManager

internal class PickComponentAction(
    private val name: String,
    private val component: ComponentsManager.Component,
    private val actions: DrawerActions,
    private val proton: ComponentsManager.Proton,
    private val label: String,
) : (String) -> Unit {
    /**
     * Passes the stored fields to onPicked in constructor order, with the chosen version appended
     * last.
     */
    override fun invoke(version: String) = onPicked(
        name, component, actions, proton, label, version
    )
}
