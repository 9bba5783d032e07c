/*
 * Supplies XtreamClient objects to Dagger by resolving an OkHttpClient, a qualified Json and a
 * qualified dispatcher from three providers and passing them to the XtreamClient constructor.
 */
package com.elredex.core.network.xtream;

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
public final class XtreamClient_Factory implements Factory<XtreamClient> {
  private final Provider<OkHttpClient> okHttpClientProvider;

  private final Provider<Json> jsonProvider;

  private final Provider<CoroutineDispatcher> ioDispatcherProvider;

  private XtreamClient_Factory(Provider<OkHttpClient> okHttpClientProvider,
      Provider<Json> jsonProvider, Provider<CoroutineDispatcher> ioDispatcherProvider) {
    this.okHttpClientProvider = okHttpClientProvider;
    this.jsonProvider = jsonProvider;
    this.ioDispatcherProvider = ioDispatcherProvider;
  }

  @Override
  public XtreamClient get() {
    // Each call reads all three providers again and builds a new XtreamClient, so whether clients
    // share a Json or dispatcher depends on how those bindings are scoped.
    return newInstance(okHttpClientProvider.get(), jsonProvider.get(), ioDispatcherProvider.get());
  }

  // Only stores the providers; no dependency is resolved until get runs.
  public static XtreamClient_Factory create(Provider<OkHttpClient> okHttpClientProvider,
      Provider<Json> jsonProvider, Provider<CoroutineDispatcher> ioDispatcherProvider) {
    return new XtreamClient_Factory(okHttpClientProvider, jsonProvider, ioDispatcherProvider);
  }

  // Takes dependencies already in hand, skipping the providers entirely, and is what get delegates
  // to.
  public static XtreamClient newInstance(OkHttpClient okHttpClient, Json json,
      CoroutineDispatcher ioDispatcher) {
    return new XtreamClient(okHttpClient, json, ioDispatcher);
  }
}
