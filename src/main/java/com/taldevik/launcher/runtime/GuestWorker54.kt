/*
 * Declares GuestWorker54, a GuestWorker subclass that adds no members or overrides.
 */
package com.taldevik.launcher.runtime

class GuestWorker54 : GuestWorker()
