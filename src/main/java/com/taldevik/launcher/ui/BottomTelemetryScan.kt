package com.taldevik.launcher.ui

import android.content.Context

import com.taldevik.launcher.frontend.Library
import com.taldevik.launcher.session.TelemetryOutput

// Scans the compatdata dirs for telemetry outputs; any failure yields an empty list.
private suspend fun bottomTelemetryScan(context: Context): List<TelemetryOutput.Game> =
    runCatching { TelemetryOutput.scan(Library.compatdataDirs(context)) }.getOrDefault(emptyList())
