/*
 * Declares GuestWorker96, a GuestWorker subclass that adds no members or overrides.
 */
package com.taldevik.launcher.runtime

class GuestWorker96 : GuestWorker()
