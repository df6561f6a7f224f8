/*
 * Wraps the SessionLoading composable in a private composable that takes the same values and
 * forwards each one by name without changing it. Three values arrive with an Int suffix
 * (animatedLogoTargetSizeInt, animatedLoadingHeightInt, screenPaddingInt) and are passed under the
 * parameter names without it. Callers therefore get the same result as calling SessionLoading
 * directly.
 */
package com.taldevik.launcher.ui

import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color
import com.taldevik.launcher.session.LoadingState

/**
 * Must run inside a composition, like SessionLoading itself. Every callback parameter is nullable
 * and reaches SessionLoading as given, null included.
 */
@Composable
private fun sessionLoadingLambda1(
    title: String,
    titleRes: Int,
    subtitle: String?,
    status: String?,
    showProgress: Boolean,
    topic: LoadingState.Topic?,
    activeDelivery: Boolean,
    errorMessage: String,
    retryEnabled: Boolean,
    onRetry: (() -> Unit)?,
    secondaryActionLabel: String?,
    onSecondaryAction: (() -> Unit)?,
    onCancel: (() -> Unit)?,
    onOpenSystemOverlays: (() -> Unit)?,
    onClose: (() -> Unit)?,
    progressColor: Color,
    onProgressFinished: (() -> Unit)?,
    animatedLogoTargetSizeInt: Int,
    animatedLoadingHeightInt: Int,
    screenPaddingInt: Int
) {
    // Arguments are named, so reordering parameters here cannot mix them up. A renamed
    // SessionLoading parameter must be renamed here too.
    SessionLoading(
        title              =    title              ,
        titleRes           =    titleRes           ,
        subtitle           =    subtitle           ,
        status             =    status             ,
        showProgress       =    showProgress       ,
        topic              =    topic              ,
        activeDelivery     =    activeDelivery     ,
        errorMessage       =    errorMessage       ,
        retryEnabled       =    retryEnabled       ,
        onRetry            =    onRetry            ,
        secondaryActionLabel   =    secondaryActionLabel   ,
        onSecondaryAction  =    onSecondaryAction  ,
        onCancel           =    onCancel           ,
        onOpenSystemOverlays     =    onOpenSystemOverlays     ,
        onClose            =    onClose            ,
        progressColor      =    progressColor      ,
        onProgressFinished =    onProgressFinished ,
        animatedLogoTargetSize          =    animatedLogoTargetSizeInt          ,
        animatedLoadingHeight           =    animatedLoadingHeightInt           ,
        screenPadding      =    screenPaddingInt      
    )
}
