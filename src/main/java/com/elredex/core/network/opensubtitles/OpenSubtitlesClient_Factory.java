/*
 * Creates OpenSubtitlesClient objects from providers of the HTTP client, the JSON codec and the IO
 * dispatcher. get() resolves all three and delegates to newInstance, which can also be called on
 * its own with ready values to skip the providers entirely.
 */
package com.elredex.core.network.opensubtitles;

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
public final class OpenSubtitlesClient_Factory implements Factory<OpenSubtitlesClient> {
  private final Provider<OkHttpClient> okHttpClientProvider;

  private final Provider<Json> jsonProvider;

  private final Provider<CoroutineDispatcher> ioDispatcherProvider;

  private OpenSubtitlesClient_Factory(Provider<OkHttpClient> okHttpClientProvider,
      Provider<Json> jsonProvider, Provider<CoroutineDispatcher> ioDispatcherProvider) {
    this.okHttpClientProvider = okHttpClientProvider;
    this.jsonProvider = jsonProvider;
    this.ioDispatcherProvider = ioDispatcherProvider;
  }

  @Override
  public OpenSubtitlesClient get() {
    // Each call resolves the providers again and constructs a new OpenSubtitlesClient; this class
    // holds no instance of its own.
    return newInstance(okHttpClientProvider.get(), jsonProvider.get(), ioDispatcherProvider.get());
  }

  public static OpenSubtitlesClient_Factory create(Provider<OkHttpClient> okHttpClientProvider,
      Provider<Json> jsonProvider, Provider<CoroutineDispatcher> ioDispatcherProvider) {
    return new OpenSubtitlesClient_Factory(okHttpClientProvider, jsonProvider, ioDispatcherProvider);
  }

  // Static path that bypasses the providers and invokes the constructor with the arguments exactly
  // as given.
  public static OpenSubtitlesClient newInstance(OkHttpClient okHttpClient, Json json,
      CoroutineDispatcher ioDispatcher) {
    return new OpenSubtitlesClient(okHttpClient, json, ioDispatcher);
  }
}
