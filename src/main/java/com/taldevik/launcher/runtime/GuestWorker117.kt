package com.taldevik.launcher.runtime

/** One of the [GuestWorker] slots. */
class GuestWorker117 : GuestWorker()
