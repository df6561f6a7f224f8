/*
 * Wraps PairingGuideActivity.returnToApp as a no-argument function value, so callers expecting a
 * plain function can trigger it.
 */
package com.taldevik.launcher

class FullGuideReturnToApp(private val receiver: PairingGuideActivity) : () -> Unit {
    override fun invoke() {
        receiver.returnToApp()
    }
}
