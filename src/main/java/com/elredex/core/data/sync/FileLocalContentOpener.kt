package com.elredex.core.data.sync

import java.io.File
import java.io.FileInputStream
import java.io.InputStream
import java.net.URI

/**
 * Plain-JVM [LocalContentOpener] for file-based sources. Accepts plain paths and
 * file: URIs; returns null when the target is not a regular file or cannot be opened.
 */
object FileLocalContentOpener : LocalContentOpener {
    /**
     * A malformed URI, a missing path or a failed open all yield null.
     */
    override fun open(url: String): InputStream? = runCatching {
        // File(URI) throws on a non-absolute file: URI.
        val file = if (url.startsWith("file:", ignoreCase = true)) File(URI(url)) else File(url)
        file.takeIf { it.isFile }?.let { FileInputStream(it) }
    }.getOrNull()
}
