/*
 * Constructs StremioClient instances from an OkHttpClient, a Json instance and a
 * CoroutineDispatcher. The private constructor forces callers through create(), which stores the
 * three providers, and get() resolves them in order and passes the values to newInstance.
 */
package com.elredex.core.network.stremio;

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
public final class StremioClient_Factory implements Factory<StremioClient> {
  // Set once by the constructor; the Json and dispatcher providers carry the NetworkJson and
  // Dispatcher qualifiers listed above.
  private final Provider<OkHttpClient> okHttpClientProvider;

  private final Provider<Json> jsonProvider;

  private final Provider<CoroutineDispatcher> ioDispatcherProvider;

  private StremioClient_Factory(Provider<OkHttpClient> okHttpClientProvider,
      Provider<Json> jsonProvider, Provider<CoroutineDispatcher> ioDispatcherProvider) {
    this.okHttpClientProvider = okHttpClientProvider;
    this.jsonProvider = jsonProvider;
    this.ioDispatcherProvider = ioDispatcherProvider;
  }

  @Override
  public StremioClient get() {
    // Repeated calls return distinct StremioClient objects because this factory keeps no result.
    return newInstance(okHttpClientProvider.get(), jsonProvider.get(), ioDispatcherProvider.get());
  }

  public static StremioClient_Factory create(Provider<OkHttpClient> okHttpClientProvider,
      Provider<Json> jsonProvider, Provider<CoroutineDispatcher> ioDispatcherProvider) {
    return new StremioClient_Factory(okHttpClientProvider, jsonProvider, ioDispatcherProvider);
  }

  public static StremioClient newInstance(OkHttpClient okHttpClient, Json json,
      CoroutineDispatcher ioDispatcher) {
    return new StremioClient(okHttpClient, json, ioDispatcher);
  }
}
