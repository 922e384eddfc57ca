/*
 * Runs each test class that names it under Robolectric, changing only which classes Robolectric's
 * loader takes over, so the app's HTTPS calls go through the httpclient library on the class path.
 */
package com.talmeTor.OnScreenTranslator;

import org.junit.runners.model.FrameworkMethod;
import org.junit.runners.model.InitializationError;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.internal.bytecode.InstrumentationConfiguration;

/**
 * Robolectric's runner with org.apache.http taken from the class path, where httpclient comes
 * before android-all: android-all holds a few classes of Android's own older client, among them an
 * SSLSocketFactory that httpclient's HTTPS connections can't use.
 */
public class HttpClientTestRunner extends RobolectricTestRunner {
  public HttpClientTestRunner(Class<?> Test) throws InitializationError {
    super(Test);
  }

  @Override
  protected InstrumentationConfiguration createClassLoaderConfig(FrameworkMethod Method) {
    // Starts from Robolectric's own configuration, so this one package is the only change to what
    // the instrumented loader acquires.
    return new InstrumentationConfiguration.Builder(super.createClassLoaderConfig(Method)).doNotAcquirePackage("org.apache.http").build();
  }
}
