/*
 * Declares GuestWorker78, a GuestWorker subclass that adds no members or overrides.
 */
package com.taldevik.launcher.runtime

class GuestWorker78 : GuestWorker()
