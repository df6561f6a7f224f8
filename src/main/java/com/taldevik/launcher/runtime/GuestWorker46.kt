/*
 * Declares GuestWorker46, a GuestWorker subclass that adds no members or overrides.
 */
package com.taldevik.launcher.runtime

class GuestWorker46 : GuestWorker()
