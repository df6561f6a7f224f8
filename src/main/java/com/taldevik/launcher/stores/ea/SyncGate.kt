package com.taldevik.launcher.stores.ea

/**
 * Owned-single-flight: [enter] wins only when idle; [leave] hands ownership back only if
 * a request arrived meanwhile, in which case the owner runs the sync once more.
 * Plain object, no Android types.
 */
internal class SyncGate {
    private var busy = false
    private var again = false

    /** @return true when this caller owns the loop now. */
    @Synchronized fun enter(): Boolean {
        // A caller arriving while busy only sets a flag, so at most one extra pass is pending
        // however many callers arrive.
        if (busy) { again = true; return false }
        busy = true
        return true
    }

    /** @return true when another pass was requested — owner runs once more. */
    @Synchronized fun leave(): Boolean {
        // busy stays true during the extra pass, so no second owner can enter.
        if (again) { again = false; return true }
        busy = false
        return false
    }
}
