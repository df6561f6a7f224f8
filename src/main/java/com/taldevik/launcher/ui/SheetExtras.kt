package com.taldevik.launcher.ui

/** The host's extra section of a mode sheet ([FrontEndActions.modeSheet]); a plain sheet has none. */
class SheetExtras
