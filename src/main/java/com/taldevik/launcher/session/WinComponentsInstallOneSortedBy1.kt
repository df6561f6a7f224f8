/*
 * Sorts files by their names as plain strings.
 */
package com.taldevik.launcher.session

import java.io.File
import kotlin.comparisons.compareValues

/** Orders files by name. */
class WinComponentsInstallOneSortedBy1<T> : Comparator<File?> {
                        /**
                         * Both files must be non-null; names compare case-sensitively, so "B.dll"
                         * sorts before "a.dll".
                         */
                        override fun compare(a: File?, b: File?) = compareValues(a!!.name, b!!.name)
                    }
