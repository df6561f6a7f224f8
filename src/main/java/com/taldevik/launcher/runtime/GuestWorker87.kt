/*
 * Declares GuestWorker87, a GuestWorker subclass that adds no members or overrides.
 */
package com.taldevik.launcher.runtime

class GuestWorker87 : GuestWorker()
