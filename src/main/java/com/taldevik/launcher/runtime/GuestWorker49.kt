/*
 * Declares GuestWorker49, a GuestWorker subclass that adds no members or overrides.
 */
package com.taldevik.launcher.runtime

class GuestWorker49 : GuestWorker()
