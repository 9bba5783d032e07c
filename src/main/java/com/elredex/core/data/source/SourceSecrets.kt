package com.elredex.core.data.source

import com.elredex.core.database.repository.SourceRepository
import com.elredex.core.datastore.SecureStorage
import com.elredex.core.datastore.SourceUrlSecrets
import com.elredex.core.model.SourceConfig

import javax.inject.Inject
import javax.inject.Singleton

/**
 * Normalized access to a source's secret-bearing fields.
 *
 * Reads merge the URL/EPG URL back in from [SecureStorage]; writes move them out of the
 * repository row via [SourceUrlProtection] before persisting.
 */
@Singleton
class SourceSecrets @Inject constructor(
    private val sources: SourceRepository,
    private val secureStorage: SecureStorage,
) {

    // --- Reads: hydrate from SecureStorage. ---

    suspend fun full(source: SourceConfig): SourceConfig = secureStorage.fullSource(source)

    /**
     * Each call hydrates the whole source, so reading both URLs this way reads secure storage
     * twice.
     */
    suspend fun fullUrl(source: SourceConfig): String? = full(source).url

    suspend fun fullEpgUrl(source: SourceConfig): String? = full(source).epgUrl

    /**
     * Returns null when no row has this id.
     */
    suspend fun get(id: Long): SourceConfig? = sources.get(id)?.let { full(it) }

    // --- Writes: keep the real URLs out of the repository row. ---

    /** Persists [source], moving any URLs it carries into [SecureStorage]. Returns the row id. */
    suspend fun add(source: SourceConfig): Long {
        val (safe, secrets) = SourceUrlProtection.protect(source)
        // The row id keys the stored URLs, so the row must be inserted before the URLs can be
        // saved.
        val id = sources.add(safe)
        secureStorage.setSourceUrls(id, secrets?.toStored())
        return id
    }

    /** Stores the URLs of [source] in [SecureStorage], then updates its row without them. */
    suspend fun update(source: SourceConfig) {
        val (safe, secrets) = SourceUrlProtection.protect(source)
        // The id already exists here, so the URLs are stored first and the row is then rewritten
        // without them.
        secureStorage.setSourceUrls(source.id, secrets?.toStored())
        sources.update(safe)
    }

    private fun SourceUrlProtection.SecretUrls.toStored() = SourceUrlSecrets(url = url, epgUrl = epgUrl)
}
