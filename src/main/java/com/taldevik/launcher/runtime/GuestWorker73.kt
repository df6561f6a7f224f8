/*
 * Declares GuestWorker73, a GuestWorker subclass that adds no members or overrides.
 */
package com.taldevik.launcher.runtime

class GuestWorker73 : GuestWorker()
