package com.taldevik.launcher.ui

import androidx.compose.ui.Modifier

/** [modifier] with the shoulder buttons stepping back ([onPrevious], L1) and on ([onNext], R1). */
fun bumpers(modifier: Modifier, onPrevious: () -> Unit, onNext: () -> Unit): Modifier =
    modifier.then(BumpersElement(onPrevious, onNext))
