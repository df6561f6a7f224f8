/*
 * Declares GuestWorker71, a GuestWorker subclass that adds no members or overrides.
 */
package com.taldevik.launcher.runtime

class GuestWorker71 : GuestWorker()
