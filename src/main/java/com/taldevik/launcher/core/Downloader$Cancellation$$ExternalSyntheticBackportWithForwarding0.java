/*
 * Declares an empty final class, which therefore cannot be subclassed.
 */
package com.taldevik.launcher.core;

public final class Downloader$Cancellation$$ExternalSyntheticBackportWithForwarding0 {
}
