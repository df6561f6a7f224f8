/*
 * Declares GuestWorker3, a GuestWorker subclass that adds no members or overrides.
 */
package com.taldevik.launcher.runtime

class GuestWorker3 : GuestWorker()
