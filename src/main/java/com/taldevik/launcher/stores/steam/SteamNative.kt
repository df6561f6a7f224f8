package com.taldevik.launcher.stores.steam

/** JNI entry points of the Steam engine. */
object SteamNative {
    /** Starts one install and returns its handle; progress and the result
     *  arrive on [listener]. */
    @JvmStatic
    external fun nativeStart(
        appId: Int,
        language: String,
        steamRoot: String,
        gameLibraryHost: String,
        gameLibraryGuest: String,
        libraryRootsJson: String,
        journalDir: String,
        caBundlePath: String,
        maxWorkers: Int,
        processWorkers: Int,
        listener: Any,
    ): Long

    /**
     * Takes a handle returned by nativeStart. Like every external function here, it throws
     * UnsatisfiedLinkError if the engine library is not loaded or lacks it.
     */
    @JvmStatic external fun nativeRelease(handle: Long)

    /**
     * Also takes a nativeStart handle, so each install is addressed on its own.
     */
    @JvmStatic external fun nativeCancel(handle: Long)

    /** Signs into Steam; returns the engine's JSON answer. */
    @JvmStatic
    external fun nativeSignIn(
        steamRootsJson: String,
        registryVdfPath: String,
        caBundlePath: String,
    ): String

    /** Ends the engine's Steam session. */
    @JvmStatic external fun nativeSignOut()

    /** The account's library as JSON; needs [nativeSignIn] first. */
    @JvmStatic external fun nativeLibrary(): String

    /** Plans an installation of [appId] in [language]. */
    @JvmStatic external fun nativePlan(
        appId: Int,
        language: String,
    ): String

    /** Removes an installation of [appId]. */
    @JvmStatic external fun nativeUninstall(
        appId: Int,
        steamRoot: String,
        gameLibraryHost: String,
        gameLibraryGuest: String,
        libraryRootsJson: String,
    ): String
}
