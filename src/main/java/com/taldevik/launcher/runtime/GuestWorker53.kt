/*
 * Declares GuestWorker53, a GuestWorker subclass that adds no members or overrides.
 */
package com.taldevik.launcher.runtime

class GuestWorker53 : GuestWorker()
