/*
 * Names four kinds of build: STABLE, PREVIEW, TEST and LOCAL.
 */
package com.taldevik.launcher.ui

enum class BuildKind { STABLE, PREVIEW, TEST, LOCAL }
