/*
 * Declares GuestWorker88, a GuestWorker subclass that adds no members or overrides.
 */
package com.taldevik.launcher.runtime

class GuestWorker88 : GuestWorker()
