/*
 * Turns the uris of a multi-item ClipData into an array, giving null for a missing or empty clip.
 */
package com.meldavan.container.ui

import android.content.ClipData
import android.net.Uri

object ClipDataWrapper {

    /** The uris of a multiple pick, or null when there are none. */
    fun clipDataToArray(clipData: ClipData?): Array<Uri>? {
        if (clipData == null || clipData.itemCount == 0) {
            return null
        }
        return Array(clipData.itemCount) { clipData.getItemAt(it).uri }
    }
}
