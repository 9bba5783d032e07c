package com.elredex.core.parsers.io

import java.io.BufferedInputStream
import java.io.InputStream
import java.util.zip.GZIPInputStream

object StreamSupport {

    /** Unpacks the stream when it starts with the gzip magic `1F 8B`; closing the result closes [input]. */
    fun maybeGunzip(input: InputStream): InputStream {
        val buffered = if (input.markSupported()) input else BufferedInputStream(input)
        buffered.mark(2)
        val first = buffered.read()
        val second = buffered.read()
        buffered.reset()
        return if (first == 0x1F && second == 0x8B) GZIPInputStream(buffered) else buffered
    }
}
