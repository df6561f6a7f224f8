/*
 * Declares GuestWorker47, a GuestWorker subclass that adds no members or overrides.
 */
package com.taldevik.launcher.runtime

class GuestWorker47 : GuestWorker()
