/*
 * Lists the pet's six states.
 */
package com.taldevik.launcher.ui

enum class PetState { IDLE, WORKING, QUESTION, DONE, ERROR, SLEEP }
