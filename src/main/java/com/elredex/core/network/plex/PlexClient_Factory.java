/*
 * Produces PlexClient objects: create() captures providers for the OkHttpClient, the qualified
 * Json and the qualified dispatcher, and get() resolves them and forwards the values through
 * newInstance to the PlexClient constructor.
 */
package com.elredex.core.network.plex;

import dagger.internal.DaggerGenerated;
import dagger.internal.Factory;
import dagger.internal.Provider;
import dagger.internal.QualifierMetadata;
import dagger.internal.ScopeMetadata;

import kotlinx.coroutines.CoroutineDispatcher;
import kotlinx.serialization.json.Json;

import okhttp3.OkHttpClient;

@ScopeMetadata
@QualifierMetadata({
    "com.elredex.core.network.di.NetworkJson",
    "com.elredex.core.common.dispatchers.Dispatcher"
})
@DaggerGenerated
public final class PlexClient_Factory implements Factory<PlexClient> {
  // These fields are final and set only in the private constructor, so the providers chosen in
  // create() stay fixed for the factory's whole life.
  private final Provider<OkHttpClient> okHttpClientProvider;

  private final Provider<Json> jsonProvider;

  private final Provider<CoroutineDispatcher> ioDispatcherProvider;

  private PlexClient_Factory(Provider<OkHttpClient> okHttpClientProvider, Provider<Json> jsonProvider,
      Provider<CoroutineDispatcher> ioDispatcherProvider) {
    this.okHttpClientProvider = okHttpClientProvider;
    this.jsonProvider = jsonProvider;
    this.ioDispatcherProvider = ioDispatcherProvider;
  }

  @Override
  public PlexClient get() {
    // No caching happens here; every call builds a fresh PlexClient from whatever the providers
    // return at that moment.
    return newInstance(okHttpClientProvider.get(), jsonProvider.get(), ioDispatcherProvider.get());
  }

  public static PlexClient_Factory create(Provider<OkHttpClient> okHttpClientProvider,
      Provider<Json> jsonProvider, Provider<CoroutineDispatcher> ioDispatcherProvider) {
    return new PlexClient_Factory(okHttpClientProvider, jsonProvider, ioDispatcherProvider);
  }

  public static PlexClient newInstance(OkHttpClient okHttpClient, Json json,
      CoroutineDispatcher ioDispatcher) {
    return new PlexClient(okHttpClient, json, ioDispatcher);
  }
}
