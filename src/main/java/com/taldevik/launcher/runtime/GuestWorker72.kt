/*
 * Declares GuestWorker72, a GuestWorker subclass that adds no members or overrides.
 */
package com.taldevik.launcher.runtime

class GuestWorker72 : GuestWorker()
