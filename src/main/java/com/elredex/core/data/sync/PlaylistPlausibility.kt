package com.elredex.core.data.sync

import java.io.BufferedInputStream
import java.io.InputStream

/**
 * Unterscheidet M3U-Playlists von HTML- oder JSON-Antworten.
 */
internal object PlaylistPlausibility {
    /**
     * Prüft, ob der Kopf eher HTML/JSON als eine M3U-Playlist ist; gzip-komprimierte
     * Daten gelten nicht als Fremdinhalt.
     */
    fun looksLikeNonPlaylist(
        head: ByteArray,
        length: Int = head.size,
        contentType: String? = null,
    ): Boolean {
        // gzip magic bytes 1F 8B: compressed data cannot be inspected, so it is not rejected.
        if (length >= 2 && head[0] == 0x1f.toByte() && head[1] == 0x8b.toByte()) return false
        val text = buildString {
            for (i in 0 until length) {
                // Each byte becomes one char and NUL bytes are dropped, so UTF-16 ASCII still
                // matches and a UTF-8 BOM shows up as three chars.
                val c = head[i].toInt() and 0xFF
                if (c != 0) append(c.toChar())
            }
        }.removePrefix("\u00EF\u00BB\u00BF").trimStart().lowercase()
        // Playlist markers win over the content type.
        if (text.contains("#extm3u") || text.contains("#extinf")) return false
        if (contentType != null) {
            val ct = contentType.lowercase()
            if (
                ct.contains("text/html") || ct.contains("application/json") ||
                ct.contains("xhtml")
            ) return true
        }
        return text.startsWith("<!doctype") || text.startsWith("<html") || text.contains("<html") ||
            text.contains("<head") || text.startsWith("{") || text.startsWith("[")
    }

    /** Codes für abgewiesene Playlists bzw. ungültige Adressen. */
    const val NOT_A_PLAYLIST_CODE = "not_a_playlist"
    const val INVALID_ADDRESS_CODE = "invalid_address"
    const val HEAD_BYTES = 2_048

    /**
     * Liest höchstens [HEAD_BYTES] Bytes vorab und setzt den Stream zurück, sodass der
     * Aufrufer ihn danach vollständig weiterverarbeiten kann.
     */
    fun peek(input: InputStream): Pair<InputStream, ByteArray> {
        val buffered = BufferedInputStream(input, 8_192)
        // The mark limit of 4096 exceeds HEAD_BYTES, so reset stays valid; read may return fewer
        // bytes, hence the loop.
        buffered.mark(4_096)
        val buf = ByteArray(HEAD_BYTES)
        var n = 0
        while (n < buf.size) {
            val r = buffered.read(buf, n, buf.size - n)
            if (r < 0) break
            n += r
        }
        buffered.reset()
        return buffered to buf.copyOf(n)
    }
}
