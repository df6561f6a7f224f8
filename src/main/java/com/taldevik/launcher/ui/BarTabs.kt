package com.taldevik.launcher.ui

/** Tabs shown in the top bar, with the selected index and a selection callback. */
class BarTabs(val labels: List<String>, val selected: Int, val onSelect: (Int) -> Unit)
