/*
 * Builds TraktClient instances from four providers: an OkHttpClient, a Json instance, an IO
 * dispatcher and a Clock. create() stores them, and each get() resolves all four and hands them to
 * newInstance in the order the TraktClient constructor takes them.
 */
package com.elredex.core.network.trakt;

import com.elredex.core.common.time.Clock;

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
public final class TraktClient_Factory implements Factory<TraktClient> {
  private final Provider<OkHttpClient> okHttpClientProvider;

  private final Provider<Json> jsonProvider;

  private final Provider<CoroutineDispatcher> ioDispatcherProvider;

  private final Provider<Clock> clockProvider;

  private TraktClient_Factory(Provider<OkHttpClient> okHttpClientProvider,
      Provider<Json> jsonProvider, Provider<CoroutineDispatcher> ioDispatcherProvider,
      Provider<Clock> clockProvider) {
    this.okHttpClientProvider = okHttpClientProvider;
    this.jsonProvider = jsonProvider;
    this.ioDispatcherProvider = ioDispatcherProvider;
    this.clockProvider = clockProvider;
  }

  @Override
  public TraktClient get() {
    // Argument order matters here: it must match newInstance's signature, which mirrors the
    // TraktClient constructor; a new client is built on every call.
    return newInstance(okHttpClientProvider.get(), jsonProvider.get(), ioDispatcherProvider.get(), clockProvider.get());
  }

  public static TraktClient_Factory create(Provider<OkHttpClient> okHttpClientProvider,
      Provider<Json> jsonProvider, Provider<CoroutineDispatcher> ioDispatcherProvider,
      Provider<Clock> clockProvider) {
    return new TraktClient_Factory(okHttpClientProvider, jsonProvider, ioDispatcherProvider, clockProvider);
  }

  public static TraktClient newInstance(OkHttpClient okHttpClient, Json json,
      CoroutineDispatcher ioDispatcher, Clock clock) {
    return new TraktClient(okHttpClient, json, ioDispatcher, clock);
  }
}
