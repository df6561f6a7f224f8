/*
 * Declares GuestWorker37, a GuestWorker subclass that adds no members or overrides.
 */
package com.taldevik.launcher.runtime

class GuestWorker37 : GuestWorker()
