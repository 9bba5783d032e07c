package com.elredex.core.datastore

import androidx.datastore.core.DataStore
import com.elredex.core.datastore.crypto.PinHash
import com.elredex.core.model.SourceConfig
import com.elredex.core.model.SourceCredentials
import javax.inject.Inject
import javax.inject.Singleton
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.distinctUntilChanged
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.map

/** Repository over the secrets DataStore. */
@Singleton
class SecureStorage @Inject constructor(
    private val store: DataStore<SecureData>,
) {

    // ------------------------------------------------------------------
    // Source credentials
    // ------------------------------------------------------------------

    suspend fun credentials(sourceId: Long): SourceCredentials? =
        store.data.first().credentials[sourceId]

    suspend fun setCredentials(sourceId: Long, credentials: SourceCredentials?) {
        store.updateData { data ->
            val map = HashMap(data.credentials)
            if (credentials == null) map.remove(sourceId) else map[sourceId] = credentials
            data.copy(credentials = map)
        }
    }

    // ------------------------------------------------------------------
    // Source URLs
    // ------------------------------------------------------------------

    suspend fun sourceUrls(sourceId: Long): SourceUrlSecrets? =
        store.data.first().sourceUrls[sourceId]

    suspend fun setSourceUrls(sourceId: Long, urls: SourceUrlSecrets?) {
        store.updateData { data ->
            val map = HashMap(data.sourceUrls)
            if (urls == null) map.remove(sourceId) else map[sourceId] = urls
            data.copy(sourceUrls = map)
        }
    }

    /**
     * Returns the [source] with its stored url and epgUrl overlaid on top of its own values.
     * Returns [source] unchanged if no secrets are stored for it.
     */
    suspend fun fullSource(source: SourceConfig): SourceConfig {
        // Each field is overlaid separately. A null stored url or epgUrl keeps the source's own
        // value.
        val raw = sourceUrls(source.id) ?: return source
        return source.copy(
            url = raw.url ?: source.url,
            epgUrl = raw.epgUrl ?: source.epgUrl,
        )
    }

    // ------------------------------------------------------------------
    // OpenSubtitles
    // ------------------------------------------------------------------

    val openSubtitlesApiKey: Flow<String?> =
        store.data.map { it.openSubtitlesApiKey }.distinctUntilChanged()

    /**
     * username and password default to null, so a call that passes only the API key also clears
     * any stored login.
     */
    suspend fun setOpenSubtitles(apiKey: String?, username: String? = null, password: String? = null) {
        store.updateData {
            it.copy(
                openSubtitlesApiKey = apiKey,
                openSubtitlesUsername = username,
                openSubtitlesPassword = password,
            )
        }
    }

    suspend fun openSubtitlesLogin(): Pair<String, String>? {
        val data = store.data.first()
        // Both username and password must be stored. If either is missing, the result is null.
        val user = data.openSubtitlesUsername ?: return null
        val pass = data.openSubtitlesPassword ?: return null
        return user to pass
    }

    suspend fun openSubtitlesConfig(): Triple<String?, String?, String?> {
        val d = store.data.first()
        return Triple(d.openSubtitlesApiKey, d.openSubtitlesUsername, d.openSubtitlesPassword)
    }

    // ------------------------------------------------------------------
    // Trakt
    // ------------------------------------------------------------------

    suspend fun traktClient(): Pair<String, String>? {
        val data = store.data.first()
        val id = data.traktClientId ?: return null
        // A blank client ID counts as not configured, the same rule traktConfigured applies.
        if (id.isBlank()) return null
        // A missing client secret is returned as an empty string, so a stored ID alone is enough.
        return id to (data.traktClientSecret ?: "")
    }

    suspend fun setTraktClient(clientId: String?, clientSecret: String?) {
        store.updateData { it.copy(traktClientId = clientId, traktClientSecret = clientSecret) }
    }

    suspend fun traktTokens(): TraktTokens? = store.data.first().traktTokens

    suspend fun setTraktTokens(tokens: TraktTokens?) {
        store.updateData { it.copy(traktTokens = tokens) }
    }

    /**
     * distinctUntilChanged keeps writes to other fields from re-emitting an unchanged flag.
     */
    val traktConfigured: Flow<Boolean> =
        store.data.map { !it.traktClientId.isNullOrBlank() }.distinctUntilChanged()

    val traktConnected: Flow<Boolean> =
        store.data.map { it.traktTokens != null }.distinctUntilChanged()

    // ------------------------------------------------------------------
    // Parental PIN
    // ------------------------------------------------------------------

    suspend fun setParentalPinHash(hash: PinHash?) {
        // Storing a PIN also sets the six fields that follow it back to 0 / 0L / -1.
        store.updateData { it.copy(it.credentials, it.sourceUrls, hash, 0, 0L, 0L, 0L, -1, 0L) }
    }

    suspend fun parentalPinHash(): PinHash? = store.data.first().parentalPin

    suspend fun wipe() {
        // Resets every field to its default, including credentials, tokens and the parental PIN.
        store.updateData { SecureData() }
    }
}
