package com.taldevik.launcher.storage

import java.io.File

/** A checkout directory and its size. */
class CheckoutUsage(
    val dir: File,
    val bytes: Long,
)
