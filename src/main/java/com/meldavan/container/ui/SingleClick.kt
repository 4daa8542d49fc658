/*
 * Adds a click debounce; each call keeps its own last-run time in a captured variable.
 */
package com.meldavan.container.ui

import android.os.SystemClock
import android.view.View

/** A click listener that ignores clicks coming within [interval] ms of the last one it ran. */
fun View.setOnSingleClickListener(interval: Long = 500L, onClick: (View) -> Unit) {
    // Starting at -interval lets the first click run even when elapsedRealtime is small.
    var lastClick = -interval
    setOnClickListener {
        val now = SystemClock.elapsedRealtime()
        if (now - lastClick >= interval) {
            lastClick = now
            onClick(it)
        }
    }
}
