/*
 * Declares GuestWorker9, a GuestWorker subclass that adds no members or overrides.
 */
package com.taldevik.launcher.runtime

class GuestWorker9 : GuestWorker()
