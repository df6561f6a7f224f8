package com.taldevik.launcher.runtime

/** One of the [GuestWorker] slots. */
class GuestWorker122 : GuestWorker()
