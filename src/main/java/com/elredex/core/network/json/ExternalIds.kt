/*
 * Turns IMDb and TMDB ids from Plex guids, provider-id maps or Stremio ids into one ExternalIds
 * value. Every factory sends raw text through imdbOrNull or tmdbOrNull, so a malformed or missing
 * id becomes null instead of failing the whole record.
 */
package com.elredex.core.network.json

/**
 * Cross-ecosystem media identifiers: [imdb] (`tt1234567`) and [tmdb].
 */
data class ExternalIds(
    val imdb: String? = null,
    val tmdb: Long? = null,
) {
    companion object {
        private val IMDB = Regex("^tt\\d{5,10}$")

        fun imdbOrNull(raw: String?): String? {
            val value = raw?.trim() ?: return null
            return value.takeIf { it.matches(IMDB) }
        }

        fun tmdbOrNull(raw: String?): Long? {
            // " 278 " becomes 278; zero, negative and non-numeric input give null.
            val value = raw?.trim()?.toLongOrNull() ?: return null
            return value.takeIf { it > 0 }
        }

        /** Plex `Guid` entries look like `imdb://tt0111161` / `tmdb://278`. */
        fun fromPlexGuids(guids: List<String>): ExternalIds {
            val imdb = guids.firstNotNullOfOrNull { g ->
                if (g.startsWith("imdb://")) imdbOrNull(g.removePrefix("imdb://")) else null
            }
            val tmdb = guids.firstNotNullOfOrNull { g ->
                if (g.startsWith("tmdb://")) tmdbOrNull(g.removePrefix("tmdb://")) else null
            }
            return ExternalIds(imdb = imdb, tmdb = tmdb)
        }

        /** `ProviderIds` map (keys like `Imdb`, `Tmdb` — matched case-insensitively). */
        fun fromProviderIds(ids: Map<String, String>): ExternalIds {
            // Only the first key matching imdb in any case is used; if its value is invalid, other
            // casings are not tried.
            val imdb = ids.entries.firstOrNull { (k, _) -> k.equals("imdb", true) }?.value
                ?.let(::imdbOrNull)
            val tmdb = ids.entries.firstOrNull { (k, _) -> k.equals("tmdb", true) }?.value
                ?.let(::tmdbOrNull)
            return ExternalIds(imdb = imdb, tmdb = tmdb)
        }

        /** Stremio id prefixes: `tt1234` (imdb) or `tmdb:9623` (tmdb). */
        fun fromStremioId(id: String?): ExternalIds = when {
            id == null -> ExternalIds()
            // For tmdb:9623:1:2 only 9623 is parsed; any other id is read as imdb up to its first
            // colon.
            id.startsWith("tmdb:") -> ExternalIds(
                tmdb = tmdbOrNull(id.removePrefix("tmdb:").substringBefore(':')),
            )
            else -> ExternalIds(imdb = imdbOrNull(id.substringBefore(':')))
        }
    }
}
