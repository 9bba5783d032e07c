/*
 * Hands SportEventClassifier objects to Dagger: create() always returns the same factory, yet
 * get() delegates to newInstance(), so each caller receives a separate classifier.
 */
package com.elredex.core.parsers.xmltv;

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
public final class SportEventClassifier_Factory implements Factory<SportEventClassifier> {
  @Override
  public SportEventClassifier get() {
    return newInstance();
  }

  public static SportEventClassifier_Factory create() {
    return InstanceHolder.INSTANCE;
  }

  public static SportEventClassifier newInstance() {
    return new SportEventClassifier();
  }

  private static final class InstanceHolder {
    /**
     * Created lazily on the first create() call, once for each time the JVM loads this holder
     * class.
     */
    static final SportEventClassifier_Factory INSTANCE = new SportEventClassifier_Factory();
  }
}
