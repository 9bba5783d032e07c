package com.elredex.core.parsers.io

import java.io.BufferedInputStream
import java.io.InputStream
import java.io.InputStreamReader
import java.io.Reader
import java.nio.ByteBuffer
import java.nio.CharBuffer
import java.nio.charset.Charset
import java.nio.charset.CodingErrorAction

object CharsetDetector {

    private const val SAMPLE = 64 * 1024

    /**
     * A UTF-16 BOM picks UTF-16; otherwise the first 64 KiB decide between UTF-8 and windows-1252.
     * A UTF-8 BOM stays in the text for the caller to strip.
     */
    fun openReader(input: InputStream): Reader {
        val buffered = BufferedInputStream(input, SAMPLE)
        buffered.mark(SAMPLE)
        val sample = buffered.readNBytes(SAMPLE)
        buffered.reset()
        return InputStreamReader(buffered, detect(sample, full = sample.size < SAMPLE)).buffered()
    }

    private fun detect(bytes: ByteArray, full: Boolean): Charset {
        if (bytes.size >= 2) {
            val b0 = bytes[0].toInt() and 0xFF
            val b1 = bytes[1].toInt() and 0xFF
            if (b0 == 0xFE && b1 == 0xFF) return Charsets.UTF_16BE
            if (b0 == 0xFF && b1 == 0xFE) return Charsets.UTF_16LE
        }
        // A cut sample may end inside a multi-byte sequence, so only a complete sample must end cleanly.
        val decoder = Charsets.UTF_8.newDecoder()
            .onMalformedInput(CodingErrorAction.REPORT)
            .onUnmappableCharacter(CodingErrorAction.REPORT)
        val result = decoder.decode(ByteBuffer.wrap(bytes), CharBuffer.allocate(bytes.size), full)
        return if (result.isError) Charset.forName("windows-1252") else Charsets.UTF_8
    }
}
