/*
 * Declares GuestWorker28, a GuestWorker subclass that adds no members or overrides.
 */
package com.taldevik.launcher.runtime

class GuestWorker28 : GuestWorker()
