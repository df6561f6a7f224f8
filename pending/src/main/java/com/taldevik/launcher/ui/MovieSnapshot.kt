package com.taldevik.launcher.ui

import com.taldevik.launcher.session.BootMovieLibrary

/**
 * Keeps the entry list and the selected value together as one value.
 */
private class MovieSnapshot(val entries: List<BootMovieLibrary.Entry>, val selected: String)
