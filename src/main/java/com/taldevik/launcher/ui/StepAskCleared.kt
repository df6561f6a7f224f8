package com.taldevik.launcher.ui

// Holds once no step question is pending
internal val isStepAskCleared: suspend (StepAsk?) -> Boolean = { ask -> ask == null }
