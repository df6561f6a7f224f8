package com.taldevik.launcher.session

/** Whether the drawer's game profile follows the game Steam runs, or one the user picked. */
class GameProfileFollowState {
    @Volatile
    var followsSteam: Boolean = true
        private set

    fun selectManually() {
        followsSteam = false
    }

    fun resumeFollowingSteam() {
        followsSteam = true
    }
}
