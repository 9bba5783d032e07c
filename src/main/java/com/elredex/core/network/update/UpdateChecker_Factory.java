/*
 * Creates UpdateChecker objects from an OkHttpClient provider and a Json provider; get() resolves
 * both on each call and passes them through newInstance to the constructor.
 */
package com.elredex.core.network.update;

import dagger.internal.DaggerGenerated;
import dagger.internal.Factory;
import dagger.internal.Provider;
import dagger.internal.QualifierMetadata;
import dagger.internal.ScopeMetadata;

import kotlinx.serialization.json.Json;

import okhttp3.OkHttpClient;

@ScopeMetadata
@QualifierMetadata("com.elredex.core.network.di.NetworkJson")
@DaggerGenerated
public final class UpdateChecker_Factory implements Factory<UpdateChecker> {
  private final Provider<OkHttpClient> clientProvider;

  private final Provider<Json> jsonProvider;

  private UpdateChecker_Factory(Provider<OkHttpClient> clientProvider, Provider<Json> jsonProvider) {
    this.clientProvider = clientProvider;
    this.jsonProvider = jsonProvider;
  }

  @Override
  public UpdateChecker get() {
    // Nothing is cached, so each call yields a separate UpdateChecker.
    return newInstance(clientProvider.get(), jsonProvider.get());
  }

  public static UpdateChecker_Factory create(Provider<OkHttpClient> clientProvider,
      Provider<Json> jsonProvider) {
    return new UpdateChecker_Factory(clientProvider, jsonProvider);
  }

  public static UpdateChecker newInstance(OkHttpClient client, Json json) {
    return new UpdateChecker(client, json);
  }
}
