/*
 * Declares GuestWorker40, a GuestWorker subclass that adds no members or overrides.
 */
package com.taldevik.launcher.runtime

class GuestWorker40 : GuestWorker()
