/*
 * Declares GuestWorker27, a GuestWorker subclass that adds no members or overrides.
 */
package com.taldevik.launcher.runtime

class GuestWorker27 : GuestWorker()
