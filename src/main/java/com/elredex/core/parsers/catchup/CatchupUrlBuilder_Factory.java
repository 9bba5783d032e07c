/*
 * Supplies CatchupUrlBuilder objects to Dagger: create() returns one shared factory, and its get()
 * calls newInstance(), so each request builds a new builder.
 */
package com.elredex.core.parsers.catchup;

import dagger.internal.DaggerGenerated;
import dagger.internal.Factory;
import dagger.internal.QualifierMetadata;
import dagger.internal.ScopeMetadata;

@ScopeMetadata
@QualifierMetadata
@DaggerGenerated
@SuppressWarnings({
    "unchecked",
    "rawtypes"
})
public final class CatchupUrlBuilder_Factory implements Factory<CatchupUrlBuilder> {
  @Override
  public CatchupUrlBuilder get() {
    return newInstance();
  }

  public static CatchupUrlBuilder_Factory create() {
    return InstanceHolder.INSTANCE;
  }

  public static CatchupUrlBuilder newInstance() {
    return new CatchupUrlBuilder();
  }

  private static final class InstanceHolder {
    /**
     * Built the first time create() reads the holder class, and the JVM initializes that class
     * only once.
     */
    static final CatchupUrlBuilder_Factory INSTANCE = new CatchupUrlBuilder_Factory();
  }
}
