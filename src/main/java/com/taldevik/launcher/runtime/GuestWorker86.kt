/*
 * Declares GuestWorker86, a GuestWorker subclass that adds no members or overrides.
 */
package com.taldevik.launcher.runtime

class GuestWorker86 : GuestWorker()
