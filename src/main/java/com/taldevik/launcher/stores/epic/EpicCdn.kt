package com.taldevik.launcher.stores.epic

/** One Epic CDN base, its directory and the auth part used with it. */
class EpicCdn(val base: String, val dir: String, val auth: String)
