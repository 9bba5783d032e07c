/*
 * Builds MediaBrowserClient instances from three providers: an OkHttpClient, a Json instance and a
 * coroutine dispatcher. create() binds the providers once, and each get() pulls one value from
 * each provider and passes them to newInstance, which calls the constructor directly.
 */
package com.elredex.core.network.mediabrowser;

import dagger.internal.DaggerGenerated;
import dagger.internal.Factory;
import dagger.internal.Provider;
import dagger.internal.QualifierMetadata;
import dagger.internal.ScopeMetadata;

import kotlinx.coroutines.CoroutineDispatcher;
import kotlinx.serialization.json.Json;

import okhttp3.OkHttpClient;

/**
 * The Json and dispatcher values come from the bindings marked with the NetworkJson and Dispatcher
 * qualifiers named here.
 */
@ScopeMetadata
@QualifierMetadata({
    "com.elredex.core.network.di.NetworkJson",
    "com.elredex.core.common.dispatchers.Dispatcher"
})
@DaggerGenerated
public final class MediaBrowserClient_Factory implements Factory<MediaBrowserClient> {
  private final Provider<OkHttpClient> okHttpClientProvider;

  private final Provider<Json> jsonProvider;

  private final Provider<CoroutineDispatcher> ioDispatcherProvider;

  private MediaBrowserClient_Factory(Provider<OkHttpClient> okHttpClientProvider,
      Provider<Json> jsonProvider, Provider<CoroutineDispatcher> ioDispatcherProvider) {
    this.okHttpClientProvider = okHttpClientProvider;
    this.jsonProvider = jsonProvider;
    this.ioDispatcherProvider = ioDispatcherProvider;
  }

  @Override
  public MediaBrowserClient get() {
    // The providers are read in constructor order on every call and no result is kept, so two
    // get() calls yield two separate clients.
    return newInstance(okHttpClientProvider.get(), jsonProvider.get(), ioDispatcherProvider.get());
  }

  public static MediaBrowserClient_Factory create(Provider<OkHttpClient> okHttpClientProvider,
      Provider<Json> jsonProvider, Provider<CoroutineDispatcher> ioDispatcherProvider) {
    return new MediaBrowserClient_Factory(okHttpClientProvider, jsonProvider, ioDispatcherProvider);
  }

  public static MediaBrowserClient newInstance(OkHttpClient okHttpClient, Json json,
      CoroutineDispatcher ioDispatcher) {
    return new MediaBrowserClient(okHttpClient, json, ioDispatcher);
  }
}
