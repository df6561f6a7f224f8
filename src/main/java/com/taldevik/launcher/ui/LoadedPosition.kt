package com.taldevik.launcher.ui

import com.taldevik.launcher.frontend.LogoPosition

// Picture-position preset as last loaded from LogoPosition.
internal class LoadedPosition(val value: LogoPosition.Value?)
