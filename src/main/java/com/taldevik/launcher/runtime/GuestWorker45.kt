/*
 * Declares GuestWorker45, a GuestWorker subclass that adds no members or overrides.
 */
package com.taldevik.launcher.runtime

class GuestWorker45 : GuestWorker()
