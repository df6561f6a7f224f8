/*
 * Declares GuestWorker89, a GuestWorker subclass that adds no members or overrides.
 */
package com.taldevik.launcher.runtime

class GuestWorker89 : GuestWorker()
