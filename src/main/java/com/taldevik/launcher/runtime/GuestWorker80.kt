/*
 * Declares GuestWorker80, a GuestWorker subclass that adds no members or overrides.
 */
package com.taldevik.launcher.runtime

class GuestWorker80 : GuestWorker()
