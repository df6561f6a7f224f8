package com.taldevik.launcher.ui

// The live client could not be established; notice is an optional string resource to show.
class CurseState(val notice: Int? = null) : Exception()
