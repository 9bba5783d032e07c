package com.elredex.core.network.update

import com.elredex.core.common.AppError
import com.elredex.core.common.AppResult
import com.elredex.core.network.di.NetworkJson
import java.io.IOException
import java.util.concurrent.CancellationException
import javax.inject.Inject
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.serialization.json.Json
import okhttp3.HttpUrl.Companion.toHttpUrlOrNull
import okhttp3.OkHttpClient
import okhttp3.Request

/**
 * Prüft auf Releases. Standard: GitHub-Releases des ElreDex-Repos.
 *
 * Optional kann als Quelle eine andere API-Basis genutzt werden, die dasselbe
 * Format wie GitHubs `releases/latest` liefert. Über [localApiBaseOrNull] ist eine
 * solche Quelle nur für 127.0.0.1/localhost zulässig.
 */
class UpdateChecker internal constructor(
    private val client: OkHttpClient,
    private val json: Json,
    private val apiBase: String,
) {
    @Inject
    constructor(client: OkHttpClient, @NetworkJson json: Json) : this(client, json, DEFAULT_API_BASE)

    /** Neuestes Release der konfigurierten Quelle. Fehler bleiben strukturiert ([AppResult.Error]). */
    suspend fun latest(): AppResult<AvailableRelease> = withContext(Dispatchers.IO) {
        try {
            val request = Request.Builder()
                .url("$apiBase/repos/$REPO/releases/latest")
                .header("Accept", "application/vnd.github+json")
                .build()
            // The response is closed by use even when the status check throws.
            val release = client.newCall(request).execute().use { resp ->
                if (!resp.isSuccessful) throw IOException("HTTP ${resp.code}")
                val body = resp.body.string()
                val gh = json.decodeFromString(GhRelease.serializer(), body)
                val version = gh.tag.removePrefix("v")
                // The tag "v1.2.3" becomes "1.2.3". An unparsable tag throws
                // IllegalArgumentException, which is reported as an error result.
                require(parse(version) != null) { "Ungueltiger Tag" }
                AvailableRelease(
                    version = version,
                    tag = gh.tag,
                    name = gh.name?.takeIf { it.isNotBlank() } ?: gh.tag,
                    notes = gh.body ?: "",
                    url = gh.htmlUrl,
                    assets = gh.assets.map { ReleaseAsset(it.name, it.url, it.size) },
                )
            }
            AppResult.Success(release)
        } catch (e: CancellationException) {
            // Rethrown so coroutine cancellation propagates instead of being swallowed as an
            // AppResult.Error by the Throwable catch below.
            throw e
        } catch (e: Throwable) {
            AppResult.Error(AppError.from(e))
        }
    }

    companion object {
        const val REPO = "example-user/ElreDex"
        const val DEFAULT_API_BASE = "https://api.github.com"

        /** Checker mit expliziter API-Basis; abschließende Schrägstriche werden entfernt. */
        fun withApiBase(client: OkHttpClient, json: Json, apiBase: String): UpdateChecker =
            UpdateChecker(client, json, apiBase.trimEnd('/'))

        /**
         * Validates an explicit local-only update API endpoint.
         *
         * Returns the trimmed value without trailing slashes if it is a valid URL
         * pointing at 127.0.0.1 or localhost, otherwise null.
         */
        fun localApiBaseOrNull(value: String?): String? {
            val trimmed = value?.trim().orEmpty()
            if (trimmed.isEmpty()) return null
            val url = trimmed.toHttpUrlOrNull() ?: return null
            val localHost = url.host == "127.0.0.1" || url.host == "localhost"
            return if (localHost) trimmed.trimEnd('/') else null
        }

        /** SemVer `MAJOR.MINOR.PATCH` → Tripel (Prerelease-/Build-Suffix wird ignoriert); sonst null. */
        private fun parse(v: String): List<Int>? {
            val core = v.trim().removePrefix("v").substringBefore('-').substringBefore('+')
            val parts = core.split('.')
            if (parts.size != 3) return null
            // The return inside the lambda leaves parse itself, so any non-numeric part rejects
            // the whole version. For example, "1.2.3-beta+7" gives [1, 2, 3].
            val nums = parts.map { it.toIntOrNull() ?: return null }
            if (nums.any { it < 0 }) return null
            return nums
        }

        /** true, wenn [candidate] eine höhere Version als [current] ist. */
        fun isNewer(current: String, candidate: String): Boolean {
            val a = parse(current) ?: return false
            val b = parse(candidate) ?: return false
            for (i in 0 until 3) {
                // The first differing component decides, compared numerically: "1.10.0" against
                // "1.9.9" is newer. Equal versions give false.
                if (a[i] != b[i]) return b[i] > a[i]
            }
            return false
        }
    }
}
