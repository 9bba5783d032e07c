/*
 * Turns the raw query into a full-text expression, reads the active source id once, then starts
 * four database queries in parallel and gathers them into one SearchResults. If the text yields no
 * full-text expression, it returns results holding only the query, without touching the database.
 */
package com.elredex.core.database.repository

import com.elredex.core.common.text.TextNormalizer
import com.elredex.core.database.dao.SearchDao
import com.elredex.core.model.ContentKind
import com.elredex.core.model.SearchResult
import com.elredex.core.model.SearchResultType
import com.elredex.core.model.SearchResults
import javax.inject.Inject
import javax.inject.Singleton
import kotlinx.coroutines.async
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.flow.first

/**
 * Full-text search over the local database. Each content family is queried
 * concurrently for the active source and mapped into the
 * [com.elredex.core.model.SearchResult] union.
 */
@Singleton
class SearchRepository @Inject constructor(
    private val searchDao: SearchDao,
    private val activeSource: ActiveSourceIdSource = ActiveSourceIdSource.All,
) {
    /**
     * limitPerType caps each family separately, so the default allows up to 120 results in total;
     * nowMs reaches only the programme query.
     */
    suspend fun search(query: String, nowMs: Long, limitPerType: Int = 30): SearchResults {
        val fts = TextNormalizer.toFtsQuery(query) ?: return SearchResults(query = query)
        // first() takes one snapshot of the source id, so a later source switch does not affect a
        // search already running.
        val idx = activeSource.activeSourceId.first()
        // coroutineScope waits for all four queries; if one throws, the others are cancelled and
        // the exception propagates.
        return coroutineScope {
            val channels = async { searchDao.searchChannels(fts, limitPerType, idx) }
            val programmes = async { searchDao.searchPrograms(fts, nowMs, limitPerType, idx) }
            val movies = async { searchDao.searchVod(fts, ContentKind.MOVIE, limitPerType, idx) }
            val series = async { searchDao.searchVod(fts, ContentKind.SERIES, limitPerType, idx) }

            SearchResults(
                query = query,
                channels = channels.await().map {
                    SearchResult(SearchResultType.CHANNEL, it.id, it.name, it.groupTitle, it.logoUrl)
                },
                programs = programmes.await().map {
                    // When a programme has no subtitle, its EPG channel id is shown instead.
                    SearchResult(
                        type = SearchResultType.PROGRAM,
                        id = it.id,
                        title = it.title,
                        subtitle = it.subtitle ?: it.epgChannelId,
                        imageUrl = it.iconUrl,
                        startMs = it.startMs,
                    )
                },
                movies = movies.await().map {
                    // Year 2019 with genre "Drama" gives "2019 · Drama"; a null year gives just
                    // "Drama", and both null give "".
                    SearchResult(
                        SearchResultType.MOVIE, it.id, it.title,
                        listOfNotNull(it.year?.toString(), it.genre).joinToString(" · "), it.posterUrl,
                    )
                },
                series = series.await().map {
                    // Series build their subtitle exactly like movies.
                    SearchResult(
                        SearchResultType.SERIES, it.id, it.title,
                        listOfNotNull(it.year?.toString(), it.genre).joinToString(" · "), it.posterUrl,
                    )
                },
            )
        }
    }
}
