/*
 * Creates UpdateDownloader objects from a single OkHttpClient provider, resolving it on each get()
 * and passing the client to newInstance.
 */
package com.elredex.core.network.update;

import dagger.internal.DaggerGenerated;
import dagger.internal.Factory;
import dagger.internal.Provider;
import dagger.internal.QualifierMetadata;
import dagger.internal.ScopeMetadata;

import okhttp3.OkHttpClient;

@ScopeMetadata
@QualifierMetadata
@DaggerGenerated
public final class UpdateDownloader_Factory implements Factory<UpdateDownloader> {
  private final Provider<OkHttpClient> clientProvider;

  private UpdateDownloader_Factory(Provider<OkHttpClient> clientProvider) {
    this.clientProvider = clientProvider;
  }

  @Override
  public UpdateDownloader get() {
    // Each call builds a new UpdateDownloader.
    return newInstance(clientProvider.get());
  }

  public static UpdateDownloader_Factory create(Provider<OkHttpClient> clientProvider) {
    return new UpdateDownloader_Factory(clientProvider);
  }

  public static UpdateDownloader newInstance(OkHttpClient client) {
    return new UpdateDownloader(client);
  }
}
