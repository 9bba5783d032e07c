package com.elredex.core.network.http

import okhttp3.HttpUrl
import okhttp3.HttpUrl.Companion.toHttpUrlOrNull

object ServerUrls {

    /**
     * Normalisiert eine Server-Basis-URL:
     * - fehlendes Schema → http
     * - keine Credentials, keine Query, kein Fragment, kein Trailing-Slash
     * - [dropLastSegments]: ist das letzte Pfadsegment (kleingeschrieben) enthalten,
     *   wird es vom Pfad entfernt
     *
     * @throws IllegalArgumentException bei leerer/ungültiger URL
     */
    fun normalize(input: String, dropLastSegments: Set<String> = emptySet()): String {
        val trimmed = input.trim()
        if (trimmed.isEmpty()) throw IllegalArgumentException("Server-URL fehlt")
        val withScheme = if ("://" in trimmed) trimmed else "http://$trimmed"
        val url = withScheme.toHttpUrlOrNull() ?: throw IllegalArgumentException("Ungültige Server-URL")

        // Empty segments are dropped so a trailing slash cannot hide the last real segment from
        // the drop check.
        val segments = url.pathSegments.filter { it.isNotEmpty() }.toMutableList()
        if (segments.isNotEmpty() &&
            segments.last().lowercase() in dropLastSegments
        ) {
            segments.removeAt(segments.lastIndex)
        }

        val builder = url.newBuilder()
            .username("")
            .password("")
            .query(null)
            .fragment(null)
            .encodedPath("/")
        segments.forEach { builder.addPathSegment(it) }

        return builder.build().toString().trimEnd('/')
    }

    /** HttpUrl-Builder aus einer Basis-URL mit angehängten Pfadsegmenten. */
    fun build(base: String, vararg segments: String): HttpUrl.Builder {
        val url = base.toHttpUrlOrNull() ?: throw IllegalArgumentException("Ungültige Server-URL")
        val b = url.newBuilder()
        // Each argument is encoded as one segment, so "a/b" becomes "a%2Fb".
        segments.forEach { b.addPathSegment(it) }
        return b
    }
}
