/*
 * Supplies the OkHttpClient binding: get() reads a debug flag from its one provider and hands it
 * to NetworkModule.INSTANCE.provideOkHttpClient.
 */
package com.elredex.core.network.di;

import dagger.internal.DaggerGenerated;
import dagger.internal.Factory;
import dagger.internal.Preconditions;
import dagger.internal.Provider;
import dagger.internal.QualifierMetadata;
import dagger.internal.ScopeMetadata;

import okhttp3.OkHttpClient;

@ScopeMetadata("javax.inject.Singleton")
@QualifierMetadata("com.elredex.core.network.di.HttpDebugLogging")
@DaggerGenerated
public final class NetworkModule_ProvideOkHttpClientFactory implements Factory<OkHttpClient> {
  private final Provider<Boolean> debugProvider;

  private NetworkModule_ProvideOkHttpClientFactory(Provider<Boolean> debugProvider) {
    this.debugProvider = debugProvider;
  }

  @Override
  public OkHttpClient get() {
    // The flag is unboxed here, so a null Boolean from the provider throws NullPointerException;
    // nothing is cached, so each call asks the module for a client again.
    return provideOkHttpClient(debugProvider.get());
  }

  public static NetworkModule_ProvideOkHttpClientFactory create(Provider<Boolean> debugProvider) {
    return new NetworkModule_ProvideOkHttpClientFactory(debugProvider);
  }

  public static OkHttpClient provideOkHttpClient(boolean debug) {
    // Throws if the module method returns null, so callers never receive a null client.
    return Preconditions.checkNotNullFromProvides(NetworkModule.INSTANCE.provideOkHttpClient(debug));
  }
}
