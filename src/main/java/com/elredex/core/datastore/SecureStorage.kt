package com.elredex.core.datastore

import androidx.datastore.core.DataStore
import com.elredex.core.model.SourceConfig
import com.elredex.core.model.SourceCredentials
import javax.inject.Inject
import javax.inject.Singleton
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.distinctUntilChanged
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.map
import com.elredex.core.datastore.crypto.PinHash

/**
 * High-level, type-safe facade over the secure [DataStore]. All writes are
 * funnelled through [DataStore.updateData] so concurrent updates can't clobber
 * each other.
 */
@Singleton
class SecureStorage @Inject constructor(
    private val store: DataStore<SecureData>,
) {
    /**
     * distinctUntilChanged keeps writes to other fields from re-emitting the same key.
     */
    val openSubtitlesApiKey: Flow<String?> =
        store.data.map { it.openSubtitlesApiKey }.distinctUntilChanged()

    suspend fun credentials(sourceId: Long): SourceCredentials? = store.data.first().credentials[sourceId]

    suspend fun setCredentials(sourceId: Long, credentials: SourceCredentials?) {
        store.updateData { data ->
            val map = data.credentials.toMutableMap()
            if (credentials == null) map.remove(sourceId) else map[sourceId] = credentials
            // Dropping credentials also drops the source's stored URLs.
            val urls = if (credentials == null && sourceId in data.sourceUrls) {
                data.sourceUrls - sourceId
            } else data.sourceUrls
            data.copy(credentials = map, sourceUrls = urls)
        }
    }

    /** The source's stored URLs, or null if none are stored. */
    suspend fun sourceUrls(sourceId: Long): SourceUrlSecrets? =
        store.data.first().sourceUrls[sourceId]

    /**
     * Stores (or clears) the source's URLs. An entry without any URL is removed.
     */
    suspend fun setSourceUrls(sourceId: Long, urls: SourceUrlSecrets?) {
        store.updateData { data ->
            val map = data.sourceUrls.toMutableMap()
            // An entry with neither URL set is removed, so a stored entry always has at least one
            // URL.
            if (urls == null || (urls.url == null && urls.epgUrl == null)) {
                map.remove(sourceId)
            } else {
                map[sourceId] = urls
            }
            data.copy(sourceUrls = map)
        }
    }

    /**
     * [source] with its URLs put back together: stored URLs replace the
     * source's own, which are kept where nothing is stored.
     */
    suspend fun fullSource(source: SourceConfig): SourceConfig {
        // With nothing stored, the source is returned unchanged.
        val stored = sourceUrls(source.id) ?: return source
        return source.copy(
            url = stored.url ?: source.url,
            epgUrl = stored.epgUrl ?: source.epgUrl,
        )
    }

    /**
     * Each call rewrites all three fields, so leaving username or password out clears the stored
     * login. The key and username are trimmed, but the password is kept as typed. Any value that
     * ends up empty is stored as null.
     */
    suspend fun setOpenSubtitles(apiKey: String?, username: String? = null, password: String? = null) {
        store.updateData {
            it.copy(
                openSubtitlesApiKey = apiKey?.trim()?.ifEmpty { null },
                openSubtitlesUsername = username?.trim()?.ifEmpty { null },
                openSubtitlesPassword = password?.ifEmpty { null },
            )
        }
    }

    suspend fun openSubtitlesLogin(): Pair<String, String>? {
        val data = store.data.first()
        // Both parts are required. If either is missing, the result is null.
        val username = data.openSubtitlesUsername ?: return null
        val password = data.openSubtitlesPassword ?: return null
        return username to password
    }

    suspend fun openSubtitlesConfig(): Triple<String?, String?, String?> {
        val d = store.data.first()
        return Triple(d.openSubtitlesApiKey, d.openSubtitlesUsername, d.openSubtitlesPassword)
    }

    /** Trakt app credentials, or null if no client id is set. */
    suspend fun traktClient(): Pair<String, String>? {
        val data = store.data.first()
        // A blank client id counts as unset. A missing secret comes back as an empty string, so
        // callers still get a pair.
        val id = data.traktClientId?.ifBlank { null } ?: return null
        return id to (data.traktClientSecret ?: "")
    }

    /**
     * A null or blank id also discards the account tokens, because they belong to that client.
     */
    suspend fun setTraktClient(clientId: String?, clientSecret: String?) {
        store.updateData {
            it.copy(
                traktClientId = clientId?.trim()?.ifEmpty { null },
                traktClientSecret = clientSecret?.trim()?.ifEmpty { null },
                // Clearing the client id also drops the account tokens.
                traktTokens = if (clientId.isNullOrBlank()) null else it.traktTokens,
            )
        }
    }

    val traktConfigured: Flow<Boolean> =
        store.data.map { !it.traktClientId.isNullOrBlank() }.distinctUntilChanged()

    val traktConnected: Flow<Boolean> =
        store.data.map { it.traktTokens != null }.distinctUntilChanged()

    suspend fun traktTokens(): TraktTokens? = store.data.first().traktTokens

    suspend fun setTraktTokens(tokens: TraktTokens?) {
        store.updateData { it.copy(traktTokens = tokens) }
    }

    // ------------------------------------------------------------------
    // Parental PIN
    // ------------------------------------------------------------------

    suspend fun setParentalPinHash(hash: PinHash?) {
        // Storing a PIN also clears the failure counter and any lock, as ParentalControl.setPin does.
        store.updateData { it.withoutLock().copy(parentalPin = hash, failedPinAttempts = 0) }
    }

    suspend fun parentalPinHash(): PinHash? = store.data.first().parentalPin

    suspend fun wipe() {
        // This resets every field to the defaults of SecureData, including all source credentials
        // and URLs.
        store.updateData { SecureData() }
    }
}
