package com.taldevik.launcher.ui

// Content type given to every row when none is set: none at all.
internal val DefaultContentType: (Any?) -> Any? = { null }
