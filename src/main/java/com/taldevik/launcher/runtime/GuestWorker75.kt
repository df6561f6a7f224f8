/*
 * Declares GuestWorker75, a GuestWorker subclass that adds no members or overrides.
 */
package com.taldevik.launcher.runtime

class GuestWorker75 : GuestWorker()
