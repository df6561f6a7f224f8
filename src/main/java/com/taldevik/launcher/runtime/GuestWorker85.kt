/*
 * Declares GuestWorker85, a GuestWorker subclass that adds no members or overrides.
 */
package com.taldevik.launcher.runtime

class GuestWorker85 : GuestWorker()
