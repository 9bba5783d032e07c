package com.elredex.core.network.di

import com.elredex.core.network.json.C0reNetworkJson
import dagger.Module
import dagger.Provides
import dagger.hilt.InstallIn
import dagger.hilt.components.SingletonComponent
import javax.inject.Singleton
import kotlinx.serialization.json.Json
import okhttp3.OkHttpClient

/**
 * Hilt-Modul von `:core:network`: stellt die Netzwerk-`Json`-Instanz ([C0reNetworkJson]) und den
 * Basis-`OkHttpClient` aus [HttpClientFactory] bereit.
 */
@Module
@InstallIn(SingletonComponent::class)
internal object NetworkModule {
    /**
     * Both providers are singletons, so the app shares one Json and one base client. Clients
     * derived with newBuilder share its connection pool and dispatcher.
     */
    @Provides
    @Singleton
    @NetworkJson
    fun provideJson(): Json = C0reNetworkJson.default

    /**
     * Basis-Client aus [HttpClientFactory]; [debug] schaltet das redigierte HTTP-Logging ein.
     */
    @Provides
    @Singleton
    fun provideOkHttpClient(
        @HttpDebugLogging debug: Boolean,
    ): OkHttpClient = HttpClientFactory.create(debug)
}
