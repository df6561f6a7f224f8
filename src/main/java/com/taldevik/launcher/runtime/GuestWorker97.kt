/*
 * Declares GuestWorker97, a GuestWorker subclass that adds no members or overrides.
 */
package com.taldevik.launcher.runtime

class GuestWorker97 : GuestWorker()
