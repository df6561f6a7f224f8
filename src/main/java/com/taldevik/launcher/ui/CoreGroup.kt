package com.taldevik.launcher.ui

/** CPU cores that share one top clock ([maxGhz], null when unknown), as the HUD groups them. */
class CoreGroup(val cores: List<Int>, val maxGhz: Float?)
