package com.elredex.core.network.di

import com.elredex.core.network.http.SafeRedirectPolicy
import com.elredex.core.network.http.UrlRedactor
import com.elredex.core.network.http.UserAgentInterceptor
import okhttp3.OkHttpClient
import okhttp3.logging.HttpLoggingInterceptor
import java.util.concurrent.TimeUnit

/**
 * Baut den Basis-Client: feste Connect-/Read-Timeouts, keine automatischen Weiterleitungen,
 * eigener User-Agent und [SafeRedirectPolicy] als Interceptor. Im Debug-Fall kommt ein
 * [HttpLoggingInterceptor] mit `Level.BASIC` hinzu, dessen Ausgabe über [UrlRedactor] läuft und
 * der die Werte aus [SENSITIVE_HEADERS] redigiert.
 */
internal object HttpClientFactory {
    /**
     * Header names whose values the debug logger masks; each name is registered once via
     * redactHeader.
     */
    val SENSITIVE_HEADERS =
        listOf("Authorization", "X-Plex-Token", "Api-Key", "trakt-api-key", "X-Emby-Authorization", "X-Emby-Token")

    const val USER_AGENT = "ElreDex/1.0 (Android)"

    fun create(debug: Boolean): OkHttpClient {
        val builder =
            OkHttpClient.Builder()
                .connectTimeout(15, TimeUnit.SECONDS)
                .readTimeout(30, TimeUnit.SECONDS)
                .followRedirects(false)
                .followSslRedirects(false)
                .addInterceptor(UserAgentInterceptor(USER_AGENT))
                .addInterceptor(SafeRedirectPolicy)

        if (debug) {
            val logging =
                HttpLoggingInterceptor { message -> HttpLoggingInterceptor.Logger.DEFAULT.log(UrlRedactor.redact(message)) }
                    .apply { level = HttpLoggingInterceptor.Level.BASIC }
            SENSITIVE_HEADERS.forEach(logging::redactHeader)
            builder.addInterceptor(logging)
        }
        return builder.build()
    }
}
