/*
 * Declares GuestWorker92, a GuestWorker subclass that adds no members or overrides.
 */
package com.taldevik.launcher.runtime

class GuestWorker92 : GuestWorker()
