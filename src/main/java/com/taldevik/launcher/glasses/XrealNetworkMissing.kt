/*
 * Marks the missing-network failure so that callers can tell it apart.
 */
package com.taldevik.launcher.glasses

import java.io.IOException

class XrealNetworkMissing : IOException("XREAL USB Ethernet network is not available")
