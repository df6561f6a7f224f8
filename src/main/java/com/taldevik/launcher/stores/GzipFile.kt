/*
 * Holds a gzip encoding's byte length, rawMd5 and etag values.
 */
package com.taldevik.launcher.stores

internal class GzipFile(
  val length: Long,
  val rawMd5: String,
  val etag: String,
)
