package com.elredex.core.data.sync

import java.io.InputStream

/**
 * Öffnet Nicht-HTTP-Quell-URLs als Stream; liefert null, wenn das nicht möglich ist.
 */
interface LocalContentOpener {
    /**
     * Null makes HttpStreams.open fail with FILE_UNREADABLE.
     */
    fun open(url: String): InputStream?
}
