package com.taldevik.launcher.stores.rockstar

// An account's apps together with its packages.
class RockstarAccountApps(
    val apps: List<RockstarApp>,
    val packages: List<RockstarPackage>,
)
