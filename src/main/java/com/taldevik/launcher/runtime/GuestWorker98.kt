/*
 * Declares GuestWorker98, a GuestWorker subclass that adds no members or overrides.
 */
package com.taldevik.launcher.runtime

class GuestWorker98 : GuestWorker()
