/*
 * Declares GuestWorker43, a GuestWorker subclass that adds no members or overrides.
 */
package com.taldevik.launcher.runtime

class GuestWorker43 : GuestWorker()
